/*
 * Holds the client's view of which voicepacks the connected server offers, and plays voice lines
 * the server asks for. When the server's pack list arrives, the client stores it, answers with the
 * hashes it has installed, and passes the missing ones to PackDownloads. A voice counts as
 * playable only if the server offers its pack and a pack with the same hash is installed locally.
 * Speak payloads are resolved to a voice line through the local pack index and the event catalog.
 * The sound is then started so that each entity keeps at most one tracked sound. All of this state
 * is static and is cleared on disconnect.
 */
package me.dortetia.talkingvillagers.client;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.config.ClientConfig;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.network.ClientPacksPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.network.SpeakPayload;
import me.dortetia.talkingvillagers.network.VoiceIdentityPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;
import me.dortetia.talkingvillagers.voice.EntityKinds;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** Client side playback: tracks the server's voicepacks and starts voice sounds. */
public final class ClientVoices {

    /** Most recently playing sound per entity, to make sure only one is started per entity. */
    private static final Map<Integer, VoiceSoundInstance> PLAYING = new HashMap<>();

    /**
     * Null until a pack list arrives and again after disconnect; most queries answer empty or
     * false while it is null.
     */
    private static @Nullable ServerPacksPayload serverPacks;
    /**
     * Counts client ticks spent on one connection with no pack list received yet.
     */
    private static int ticksWithoutPackList;
    /** The connection we last ticked in, so a fresh login resets the no-mod heuristic. */
    private static @Nullable Object connection;

    private ClientVoices() {}

    /**
     * The payload is stored before answerServer runs, because answerServer and missingPacks both
     * read serverPacks and would fail or return empty without it.
     */
    public static void onServerPacks(ServerPacksPayload payload) {
        serverPacks = payload;
        answerServer();
        PackDownloads.markUsed(serverPackHashes());
        PackDownloads.onServerPacks(missingPacks());
    }

    /** Hashes of the voicepacks the connected server offered. */
    public static Set<String> serverPackHashes() {
        // With no list received, the result is an empty set rather than null.
        if (serverPacks == null) {
            return Set.of();
        }
        return serverPacks.packs().stream()
                .map(ServerPacksPayload.PackInfo::sha256)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
    }

    /** Once per client tick, drives the download queue and the no-mod heuristic. */
    public static void tick(Minecraft minecraft) {
        // Reference comparison detects a new connection object, which restarts the count at zero.
        // Otherwise the count only grows while connected and still without a list.
        Object current = minecraft.getConnection();
        if (current != connection) {
            connection = current;
            ticksWithoutPackList = 0;
        } else if (current != null && serverPacks == null) {
            ticksWithoutPackList++;
        }
        PackDownloads.tick(minecraft);
    }

    /**
     * Whether the connected server most likely runs no voicepacks at all: no list arrived
     * more than 100 ticks after connecting.
     */
    public static boolean isServerWithoutMod() {
        // For example, 101 ticks on one connection with no pack list gives true; once a list
        // arrives, or after disconnect clears the list and the next connection change resets the
        // count, it becomes false again.
        return connection != null && serverPacks == null && ticksWithoutPackList > 100;
    }

    /** Local packs changed on disk while connected: tell the server again. */
    public static void onLocalPacksReloaded() {
        // The work is queued on the client's executor, so serverPacks and the connection are
        // checked again when it runs; both may have changed in the meantime.
        Minecraft.getInstance().execute(() -> {
            if (serverPacks != null && Minecraft.getInstance().getConnection() != null) {
                answerServer();
            }
        });
    }

    /**
     * The connection field is left as it is here; tick notices the change on its next run and
     * resets the counter then.
     */
    public static void onDisconnect() {
        serverPacks = null;
        PLAYING.clear();
        PackDownloads.onDisconnect();
    }

    /** Server-offered packs that are not installed locally yet. */
    public static List<ServerPacksPayload.PackInfo> missingPacks() {
        // A pack counts as missing when the local index finds nothing for its sha256, whatever its
        // name or version.
        if (serverPacks == null) {
            return List.of();
        }
        return serverPacks.packs().stream()
                .filter(pack -> Voicepacks.index().byHash(pack.sha256()).isEmpty())
                .toList();
    }

    /** Tells the server which of its offered packs are actually installed locally. */
    private static void answerServer() {
        // Only called with serverPacks set. Installed offered hashes are sent to the server, while
        // missing ones are only logged by name and version.
        Set<String> available = serverPacks.packs().stream()
                .map(ServerPacksPayload.PackInfo::sha256)
                .filter(hash -> Voicepacks.index().byHash(hash).isPresent())
                .collect(java.util.stream.Collectors.toSet());
        List<ServerPacksPayload.PackInfo> missing = missingPacks();
        if (!missing.isEmpty()) {
            TalkingVillagers.LOG.info("The server uses voicepacks you do not have: {}",
                    missing.stream().map(pack -> pack.name() + " " + pack.version())
                            .collect(java.util.stream.Collectors.joining(", ")));
        }
        Services.NETWORK.sendToServer(new ClientPacksPayload(available));
    }

    /** Whether the entity renders as a voiced character: voiceable kind holding a locally known voice. */
    public static boolean isVoiced(Entity entity) {
        // Both conditions must hold: the entity is a known kind, and its attached identity carries
        // a voice that canPlay accepts.
        return EntityKinds.of(entity).isPresent()
                && Services.ATTACHMENTS.getIdentity(entity)
                        .flatMap(VoiceIdentity::voice)
                        .filter(ClientVoices::canPlay)
                        .isPresent();
    }

    /** Whether a voice is playable here: its pack is known to the server and installed locally. */
    public static boolean canPlay(VoiceRef voice) {
        // Packs are matched by id to the voice, but installation is checked by the offered sha256.
        // A local pack with the same id but a different hash therefore does not count.
        if (serverPacks == null) {
            return false;
        }
        return serverPacks.packs().stream()
                .anyMatch(pack -> pack.id().equals(voice.packId())
                        && Voicepacks.index().byHash(pack.sha256()).isPresent());
    }

    /** Whether an entity's current voice line is still playing. */
    public static boolean isSpeaking(int entityId) {
        // An entity with no tracked sound, or whose sound has finished, reports false.
        VoiceSoundInstance instance = PLAYING.get(entityId);
        return instance != null && Minecraft.getInstance().getSoundManager().isActive(instance);
    }

    public static void onIdentity(VoiceIdentityPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        // Identities for entities not loaded on this client are dropped, not held back for later.
        Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(payload.entityId());
        if (entity != null) {
            Services.ATTACHMENTS.setIdentity(entity, payload.identity());
        }
    }

    /**
     * Silently ignores speak requests when there is no level, the entity is unknown, or the line
     * cannot be resolved.
     */
    public static void onSpeak(SpeakPayload payload) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        Entity entity = minecraft.level.getEntity(payload.entityId());
        Optional<VoiceLine> line = findLine(payload);
        if (entity == null || line.isEmpty()) {
            return;
        }

        // Finished sounds are pruned first, so the map only holds active ones before the previous
        // sound for this entity is looked up.
        PLAYING.values().removeIf(sound -> !minecraft.getSoundManager().isActive(sound));
        // Any sound still playing for this entity is stopped, so it never voices two lines at
        // once.
        VoiceSoundInstance previous = PLAYING.remove(entity.getId());
        if (previous != null) {
            minecraft.getSoundManager().stop(previous);
        }

        ClientConfig config = Configs.client();
        Component fallback = Component.translatable("subtitles.talkingvillagers.speaks", entity.getDisplayName());
        // TRANSCRIPT uses the line's text and falls back to the generic subtitle when that text is
        // absent. OFF passes a null subtitle.
        Component subtitle = switch (config.subtitles()) {
            case TRANSCRIPT -> line.get().text().<Component>map(Component::literal).orElse(fallback);
            case GENERIC -> fallback;
            case OFF -> null;
        };
        // The volume is the server's value scaled by the client setting, so 0.8 with a client
        // volume of 0.5 plays at 0.4.
        VoiceSoundInstance instance = new VoiceSoundInstance(
                VoiceAudio.soundLocation(payload.packHash(), line.get().file()),
                entity,
                payload.volume() * config.volume(),
                payload.pitch(),
                subtitle);
        PLAYING.put(entity.getId(), instance);
        minecraft.getSoundManager().play(instance);
    }

    /**
     * Resolves the line through the payload's pack hash, voice id and event id, then picks one
     * line by index.
     */
    private static Optional<VoiceLine> findLine(SpeakPayload payload) {
        Optional<Voice> voice = Voicepacks.index().byHash(payload.packHash())
                .flatMap(LoadedPack::pack)
                .flatMap(pack -> pack.voice(payload.voiceId()));
        Optional<VoiceEvent> event = EventCatalog.byId(payload.eventId());
        if (voice.isEmpty() || event.isEmpty()) {
            TalkingVillagers.LOG.debug("Cannot play {}: unknown pack, voice or event", payload);
            return Optional.empty();
        }
        var lines = voice.get().lines(event.get());
        // The index must lie within the event's lines; with three lines, indexes 0 to 2 resolve
        // and 3 or -1 give empty.
        if (payload.lineIndex() < 0 || payload.lineIndex() >= lines.size()) {
            return Optional.empty();
        }
        return Optional.of(lines.get(payload.lineIndex()));
    }
}

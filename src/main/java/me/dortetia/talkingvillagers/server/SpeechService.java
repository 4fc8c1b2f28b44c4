package me.dortetia.talkingvillagers.server;

import java.util.List;
import java.util.Optional;
import java.util.SplittableRandom;

import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.select.LineContext;
import me.dortetia.talkingvillagers.core.select.LineSelector;
import me.dortetia.talkingvillagers.core.select.PickedLine;
import me.dortetia.talkingvillagers.core.voice.SpeakerState;
import me.dortetia.talkingvillagers.network.SpeakPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Sends picked voice lines to nearby players who have the pack, and the fallback sound to the
 * rest.
 */
public final class SpeechService {

    /**
     * Radius in blocks at volume 1 or lower; send widens it for louder lines.
     */
    private static final double HEARING_DISTANCE = 16;
    /** Pause added after each line, so that nobody is talking over the other. */
    private static final int PAUSE_TICKS = 10;
    private static final SplittableRandom RANDOM = new SplittableRandom();

    private SpeechService() {
    }

    /**
     * Picks a line for the current game situation and sends it as a speech instruction to clients that
     * have the pack. Skipped while the speaker is still talking, unless {@code interrupt} is set.
     *
     * <p>
     * {@code fallback} is the sound that is played for players who don't have the pack (vanilla noise, a mod sound, ...).
     * If there is none, nothing is played at all for them.
     *
     * @return {@code true} if a line was sent
     */
    public static boolean speak(Entity entity, SpeakerState state, ResolvedVoice voice, VoiceEvent event, LineContext context,
                                float pitch, float volume, boolean interrupt, @Nullable Holder<SoundEvent> fallback) {
        // Client-side copies and silent entities never speak.
        if (!(entity.level() instanceof ServerLevel level) || entity.isSilent()) return false;

        long gameTime = level.getGameTime();
        // don't talk over the current line
        if (!interrupt && state.isSpeaking(gameTime)) return false;
        Optional<PickedLine> picked = LineSelector.pick(voice.voice(), event, context, state::lastLine, RANDOM);
        return picked.isPresent() && send(entity, level, state, voice, event, picked.get(), pitch, volume, fallback);
    }

    /**
     * Speaks a specific line, regardless of the game situation — for test-readings and the like.
     *
     * @param index position of the line within the event
     */
    public static boolean speakLine(Entity entity, SpeakerState state, ResolvedVoice voice, VoiceEvent event, int index, float pitch, float volume) {
        if (!(entity.level() instanceof ServerLevel level) || entity.isSilent()) return false;

        List<VoiceLine> lines = voice.voice().lines(event);
        // Out-of-range indices return false instead of throwing.
        if (index < 0 || index >= lines.size()) return false;
        // No fallback is given, so a test reading is heard only by players who have the pack.
        return send(entity, level, state, voice, event, new PickedLine(event, index, lines.get(index)), pitch, volume, null);
    }

    // region Internal

    private static boolean send(Entity entity, ServerLevel level, SpeakerState state, ResolvedVoice voice, VoiceEvent event, PickedLine line,
                                float pitch, float volume, @Nullable Holder<SoundEvent> fallback) {
        Optional<LoadedPack> pack = Voicepacks.index().packOf(voice.ref());
        if (pack.isEmpty()) return false; // the outgoing packet only knows hashes, so without a pack there is no line.

        // Watchers are told even when no player is in range.
        SpeechWatchers.notify(entity, voice, event, line);

        long gameTime = level.getGameTime();
        // Line length at this pitch (2 seconds if unknown), plus the pause
        int durationTicks = Math.round(line.line().duration().orElse(2F) / pitch * 20) + PAUSE_TICKS;
        // Recorded before sending, so the speaker counts as busy even if nobody hears the line.
        state.spoke(event, line.event().id(), line.index(), gameTime, durationTicks);

        String packHash = pack.get().sha256();
        var payload = new SpeakPayload(entity.getId(), packHash, voice.ref().voiceId(), line.event().id(), line.index(), pitch, volume);
        // For example, volume 2 reaches 32 blocks, while volumes below 1 still reach 16.
        double range = HEARING_DISTANCE * Math.max(1, volume); // Louder instructions are heard further away.
        for (ServerPlayer player : level.players()) {
            // Compares squared distances, which avoids a square root per player.
            if (player.distanceToSqr(entity) > range * range) continue;
            // The client must have reported the pack and must also accept the payload type.
            if (ServerVoices.hasPack(player, packHash) && Services.NETWORK.canSend(player, SpeakPayload.TYPE)) {
                Services.NETWORK.sendToPlayer(player, payload);
            } else if (fallback != null) {
                // Players without the pack or the channel hear the fallback sound instead.
                player.connection.send(new ClientboundSoundEntityPacket(fallback, entity.getSoundSource(), entity, volume, pitch, level.getRandom().nextLong()));
            }
        }
        // True once the line is recorded, even if no player received anything.
        return true;
    }

    // endregion
}

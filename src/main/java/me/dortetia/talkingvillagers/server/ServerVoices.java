/*
 * Keeps the server's view of which voicepacks each connected client holds and announces the active
 * packs to clients. The server reference is set on start and cleared on stop, and CLIENT_PACKS is
 * filled by onClientPacks and read through hasPack, which SpeechService uses to pick between a
 * speech instruction and a fallback sound. Joins, leaves, ticks, pack requests and reloads are
 * passed on to PackTransfers and SpeechWatchers, and reload work is queued onto the server thread.
 */
package me.dortetia.talkingvillagers.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.network.ClientPacksPayload;
import me.dortetia.talkingvillagers.network.RequestPackPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerVoices {

    /** Which of the server's packs each connected client reported having, by hash. */
    private static final Map<UUID, Set<String>> CLIENT_PACKS = new ConcurrentHashMap<>();
    /** The running server; also read off the server thread. */
    private static volatile MinecraftServer server;

    private ServerVoices() {
    }

    /** Remembers the server and forgets any client state from before. */
    public static void onServerStarting(MinecraftServer minecraftServer) {
        server = minecraftServer;
        CLIENT_PACKS.clear();
    }

    public static void onServerStopped() {
        server = null;
        CLIENT_PACKS.clear();
        SpeechWatchers.onServerStopped();
    }

    /** Re-sends all players the pack list after the server re-indexed its packs; executed on the server thread. */
    public static void onPacksReloaded() {
        // Reads the volatile field once, so a concurrent onServerStopped cannot null it between
        // the check and its use inside the task.
        var current = server;
        if (current == null) return;
        current.execute(() -> {
            // Runs before the list is re-sent, so queued transfers of packs that are no longer
            // downloadable are closed and refused within the same server-thread task.
            PackTransfers.onPacksReloaded(current);
            current.getPlayerList().getPlayers().forEach(ServerVoices::sendPackList);
        });
    }

    public static void onPlayerJoin(ServerPlayer player) {
        sendPackList(player);
    }

    public static void onPlayerLeave(ServerPlayer player) {
        CLIENT_PACKS.remove(player.getUUID());
        PackTransfers.onPlayerLeave(player);
        SpeechWatchers.onPlayerLeave(player);
    }

    public static void onServerTick(MinecraftServer server) {
        PackTransfers.tick(server);
    }

    public static void onPackRequest(ServerPlayer player, RequestPackPayload payload) {
        PackTransfers.onRequest(player, payload.sha256());
    }

    public static void onClientPacks(ServerPlayer player, ClientPacksPayload payload) {
        CLIENT_PACKS.put(player.getUUID(), payload.packHashes());
        TalkingVillagers.LOG.debug("{} has {} of the server's voicepacks", player.getName().getString(), payload.packHashes().size());
    }

    /**
     * Whether the client reported having the pack behind the hash; {@code false} as long as it has not
     * reported its packs.
     */
    public static boolean hasPack(ServerPlayer player, String packHash) {
        // A player who has not reported yet gets an empty set, so this is false and speech falls
        // back to the fallback sound for them.
        return CLIENT_PACKS.getOrDefault(player.getUUID(), Set.of()).contains(packHash);
    }

    private static void sendPackList(ServerPlayer player) {
        if (!Services.NETWORK.canSend(player, ServerPacksPayload.TYPE)) return;
        // Only the first MAX_PACKS active packs, in index order, are announced; any beyond that
        // are left out of the list.
        List<ServerPacksPayload.PackInfo> packs = Voicepacks.index().activePacks().stream()
                .limit(ServerPacksPayload.MAX_PACKS)
                .map(ServerVoices::info)
                .toList();
        Services.NETWORK.sendToPlayer(player, new ServerPacksPayload(packs));
    }

    private static ServerPacksPayload.PackInfo info(LoadedPack loaded) {
        // Every active pack is expected to carry a parsed VoicePack; if one does not, this throws
        // and that player's list is not sent.
        VoicePack pack = loaded.pack().orElseThrow();
        long size = PackTransfers.size(loaded);
        String base = Configs.server().packDownload().url().trim();
        // For example, base "packs" becomes "packs/voices.zip" for a file named voices.zip; a
        // trailing slash is not doubled, and an empty base gives an empty address.
        String url = base.isEmpty() ? "" : (base.endsWith("/") ? base : base + "/") + loaded.source().getFileName();
        if (url.length() > ServerPacksPayload.MAX_URL) {
            TalkingVillagers.LOG.warn("Download address for {} is longer than {} characters, players can't download it from there", url, ServerPacksPayload.MAX_URL);
            // The address is cleared rather than shortened, since a cut address would point
            // somewhere else.
            url = "";
        }
        return new ServerPacksPayload.PackInfo(
                pack.id(), fit(pack.name(), ServerPacksPayload.MAX_NAME), fit(pack.version(), ServerPacksPayload.MAX_VERSION),
                loaded.sha256(), size, PackTransfers.isDownloadable(loaded.sha256()), url
        );
    }

    private static String fit(String value, int maxLength) {
        // For example, fit("Village Voices", 7) gives "Village"; values within the limit are
        // returned unchanged.
        return value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}

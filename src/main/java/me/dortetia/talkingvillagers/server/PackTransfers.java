package me.dortetia.talkingvillagers.server;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.config.ServerConfig;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.network.PackChunkPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Hands out the server's voicepacks in chunks of up to 64 KiB, bounded by the configured per-player
 * kilobyte budget. Only players with something to download have any state.
 */
public final class PackTransfers {

    /** How often a player may request the same pack during a session. */
    private static final int MAX_REQUESTS_PER_PACK = 3;
    /**
     * Pending transfers per player in request order; only the head of each queue is sent. A
     * refused request can leave an empty queue, which the next tick removes.
     */
    private static final Map<UUID, Deque<Transfer>> QUEUES = new HashMap<>();
    /**
     * Unspent byte credit per player, carried over between ticks and capped at one second's worth,
     * but never below one full chunk, in tick.
     */
    private static final Map<UUID, Double> CREDIT = new HashMap<>();
    /** How often each player already requested each pack; {@link PackTransfers#onRequest} refuses past {@link PackTransfers#MAX_REQUESTS_PER_PACK}. */
    private static final Map<UUID, Map<String, Integer>> REQUESTS = new HashMap<>();
    /** Players whose refusal was already logged. Cleared along with their requests. */
    private static final Set<UUID> WARNED = new HashSet<>();

    private PackTransfers() {
    }

    /**
     * Queues the pack unless downloads are off, the pack is unknown or too large, it is already
     * queued, or it was requested too often.
     */
    public static void onRequest(ServerPlayer player, String sha256) {
        if (!isDownloadable(sha256)) {
            refuse(player, sha256, "voicepack " + sha256 + " cannot be downloaded");
            return;
        }
        var queue = QUEUES.computeIfAbsent(player.getUUID(), id -> new ArrayDeque<>());
        // A repeated request for a pack that is still queued is not counted against the limit and
        // gets no answer.
        if (queue.stream().anyMatch(transfer -> transfer.sha256.equals(sha256))) return;
        // Checked before `activePack`, so that a re-download beyond the limit does not even read the file.
        int requests = REQUESTS.computeIfAbsent(player.getUUID(), id -> new HashMap<>()).merge(sha256, 1, Integer::sum);
        if (requests > MAX_REQUESTS_PER_PACK) {
            refuse(player, sha256, "voicepack " + sha256 + " more than " + MAX_REQUESTS_PER_PACK + " times");
            return;
        }
        // Cannot be empty, because isDownloadable found this pack just above.
        var pack = activePack(sha256).orElseThrow();
        try {
            // The channel stays open until the transfer finishes, the pack is dropped on reload,
            // or the player leaves. The size is read once here.
            queue.add(new Transfer(sha256, FileChannel.open(pack.source(), StandardOpenOption.READ), Files.size(pack.source())));
        } catch (IOException e) {
            TalkingVillagers.LOG.error("Cannot send {}", pack.source(), e);
            // This attempt still counts toward the per-pack request limit.
            Services.NETWORK.sendToPlayer(player, PackChunkPayload.refused(sha256));
        }
    }

    /** Refuses a player's request and logs it once per player, so that repeated requests do not flood the log. */
    private static void refuse(ServerPlayer player, String sha256, String what) {
        if (WARNED.add(player.getUUID())) {
            TalkingVillagers.LOG.warn("{} asked for {}; further refused requests of this player are not logged", player.getName().getString(), what);
        }
        Services.NETWORK.sendToPlayer(player, PackChunkPayload.refused(sha256));
    }

    /** Whether the pack may be downloaded at all right now: the transfer is switched on in the config and the pack fits the size limit. */
    public static boolean isDownloadable(String sha256) {
        ServerConfig.PackDownload config = Configs.server().packDownload();
        if (!config.enabled()) return false;
        // The megabyte limit is converted to bytes in long arithmetic; for example, 50 becomes
        // 52,428,800.
        return activePack(sha256).filter(pack -> size(pack) <= config.maxPackSizeMb() * 1024L * 1024L).isPresent();
    }

    /** The active pack archive with the given hash. */
    private static Optional<LoadedPack> activePack(String sha256) {
        // If two active packs share a hash, the first one wins.
        return Voicepacks.index().activePacks().stream().filter(pack -> pack.sha256().equals(sha256)).findFirst();
    }

    /** The archive size, or the maximum when it is unreadable so that it shows up as too large. */
    static long size(LoadedPack pack) {
        try {
            return Files.size(pack.source());
        } catch (IOException e) {
            // This makes an unreadable archive never downloadable.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Sends each player with queued transfers as many chunks as their accumulated credit allows.
     */
    public static void tick(MinecraftServer server) {
        if (QUEUES.isEmpty()) return;
        // Bytes per tick at 20 ticks a second; for example, 128 gives 6553.6, so a full 64 KiB
        // chunk goes out about every 10 ticks.
        double perTick = Configs.server().packDownload().kbpsPerPlayer() * 1024.0 / 20.0;
        QUEUES.entrySet().removeIf(entry -> {
            var player = server.getPlayerList().getPlayer(entry.getKey());
            var queue = entry.getValue();
            if (player == null) {
                // The player is gone: drop its transfers.
                queue.forEach(PackTransfers::close);
                CREDIT.remove(entry.getKey());
                return true;
            }
            // Capped to one second's worth of credit, or to one full chunk when a second is less.
            double credit = Math.min(CREDIT.getOrDefault(entry.getKey(), 0.0) + perTick, Math.max(perTick * 20, PackChunkPayload.MAX_CHUNK));
            // Only whole chunks that the credit fully covers are sent. The last, shorter chunk of
            // a file needs only its own length, so credit never goes negative.
            while (!queue.isEmpty() && credit >= Math.min(PackChunkPayload.MAX_CHUNK, queue.peek().size - queue.peek().offset)) {
                Transfer transfer = queue.peek();
                credit -= send(player, transfer);
                // A finished pack leaves the queue, so the next one can start on the same tick if
                // credit remains.
                if (transfer.offset >= transfer.size) close(queue.poll());
            }
            CREDIT.put(entry.getKey(), credit);
            // Removing emptied queues lets tick return early once nobody is downloading.
            return queue.isEmpty();
        });
    }

    /**
     * Sends the next chunk and returns the credit it costs. On a read error, the transfer is
     * marked complete so that tick closes it, and the chunk length is still charged.
     */
    private static int send(ServerPlayer player, Transfer transfer) {
        int length = (int) Math.min(PackChunkPayload.MAX_CHUNK, transfer.size - transfer.offset);
        var buffer = ByteBuffer.allocate(length);
        try {
            // Positional reads do not move the channel's own position; a short read loops, and -1
            // at end of file ends the loop.
            while (buffer.hasRemaining() && transfer.channel.read(buffer, transfer.offset + buffer.position()) > 0) {
                // read until the chunk is full or the file ends
            }
        } catch (IOException e) {
            TalkingVillagers.LOG.error("Cannot read voicepack {}", transfer.sha256, e);
            transfer.offset = transfer.size;
            return length;
        }
        // The offset sent is where this chunk starts; it is advanced only after sending.
        Services.NETWORK.sendToPlayer(player, new PackChunkPayload(transfer.sha256, transfer.offset, transfer.size, buffer.array()));
        transfer.offset += length;
        return length;
    }

    /**
     * Close failures are ignored, because the transfer is dropped either way.
     */
    private static void close(Transfer transfer) {
        try {
            transfer.channel.close();
        } catch (IOException ignored) {
        }
    }

    /** Drops queued transfers whose pack can no longer be downloaded and tells the player so. */
    public static void onPacksReloaded(MinecraftServer server) {
        // Drops transfers even mid-download when the pack is gone or exceeds a new limit. An
        // emptied queue is removed on the next tick.
        QUEUES.forEach((id, queue) -> queue.removeIf(transfer -> {
            if (isDownloadable(transfer.sha256)) return false;
            close(transfer);
            var player = server.getPlayerList().getPlayer(id);
            if (player != null) Services.NETWORK.sendToPlayer(player, PackChunkPayload.refused(transfer.sha256));
            return true;
        }));
    }

    /**
     * Clears request counts as well, so rejoining resets the per-pack limit and the one-time log
     * warning.
     */
    public static void onPlayerLeave(ServerPlayer player) {
        var queue = QUEUES.remove(player.getUUID());
        if (queue != null) queue.forEach(PackTransfers::close);
        CREDIT.remove(player.getUUID());
        REQUESTS.remove(player.getUUID());
        WARNED.remove(player.getUUID());
    }

    /**
     * One pack being sent to one player; offset is the next byte to send, from 0 up to size.
     */
    private static final class Transfer {

        final String sha256;
        final FileChannel channel;
        final long size;
        long offset;

        Transfer(String sha256, FileChannel channel, long size) {
            this.sha256 = sha256;
            this.channel = channel;
            this.size = size;
        }
    }
}

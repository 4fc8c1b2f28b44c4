/*
 * Fetches the voicepacks a server reports as missing and installs them into the local pack cache.
 * Each pack comes either as ordered chunks the client requests from the server or over HTTP when
 * its URL is usable. Offers from onServerPacks start at once for a trusted server; otherwise tick
 * opens a prompt, and accept starts what the user agreed to. Running downloads sit in ACTIVE by
 * SHA-256. File writes and verification run on one worker thread and HTTP reads on a pool, and
 * results go back through Minecraft.execute, where a session counter bumped on disconnect discards
 * results from an earlier connection.
 */
package me.dortetia.talkingvillagers.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.client.gui.DownloadPromptScreen;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.PackReader;
import me.dortetia.talkingvillagers.core.util.SafeFiles;
import me.dortetia.talkingvillagers.network.PackChunkPayload;
import me.dortetia.talkingvillagers.network.RequestPackPayload;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/** Downloads voicepacks that the server requires. */
public final class PackDownloads {
    /**
     * 200 MiB (209,715,200 bytes, still within int range before widening): canDownload rejects
     * larger declared sizes and limit() caps the bytes written.
     */
    public static final long MAX_PACK_BYTES = 200 * 1024 * 1024;
    /**
     * 500 MiB, the total size passed to pruneCache after each successful install.
     */
    private static final long CACHE_LIMIT = 500 * 1024 * 1024;
    /**
     * A download that is not verifying and shows no progress for more than 30 s is failed by tick;
     * the error message reports it as 30 seconds.
     */
    private static final long STALL_TIMEOUT_MS = 30_000;

    /**
     * A single toast id, so addOrUpdate replaces the previous download toast instead of stacking a
     * new one.
     */
    private static final SystemToast.SystemToastId TOAST = new SystemToast.SystemToastId(4000);
    /**
     * One thread runs chunk writes, verification, cache marking and part-file deletion one after
     * another, so these never overlap on the same file; daemon threads do not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Talking Villagers downloads");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * HTTP transfers block while reading, so each runs on its own pooled thread instead of holding
     * up WORKER.
     */
    private static final ExecutorService HTTP_WORKERS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Talking Villagers HTTP download");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Follows redirects with the NORMAL policy and gives up connecting after 15 seconds.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(15))
            .build();

    /**
     * Keyed by pack SHA-256; a pack present here is neither offered again nor started twice.
     */
    private static final Map<String, Download> ACTIVE = new HashMap<>();
    /**
     * The packs the download prompt will show; each onServerPacks call replaces it and tick
     * appends stalled packs for a retry.
     */
    private static List<ServerPacksPayload.PackInfo> offered = List.of();
    /**
     * Asks tick to open the prompt once a player exists and no screen is open.
     */
    private static boolean promptPending;
    /**
     * Incremented on disconnect; asynchronous callbacks capture it and do nothing if it changed
     * meanwhile.
     */
    private static int session;

    private PackDownloads() {}

    /**
     * State of one pack download; a null uri means the data arrives as server chunks. accepted
     * counts chunk bytes checked on arrival, before the worker writes them, while received counts
     * bytes actually written.
     */
    public static final class Download {
        final ServerPacksPayload.PackInfo info;
        final Path part;
        final @Nullable URI uri;
        @Nullable FileChannel channel;
        @Nullable CompletableFuture<?> http;
        /**
         * Set only while downloadHttp runs, so close can interrupt a blocking read and its worker
         * can tell whether that thread still owns the file.
         */
        volatile @Nullable Thread httpThread;
        volatile boolean cancelled;
        volatile long received;
        long accepted;
        /**
         * Starts at construction time, so a download that never receives a byte is still failed as
         * stalled after 30 s.
         */
        volatile long lastProgress = Util.getMillis();
        /**
         * Verification receives no bytes, so tick leaves a verifying download out of its stall
         * check.
         */
        volatile boolean verifying;

        Download(ServerPacksPayload.PackInfo info, Path part, @Nullable URI uri) {
            this.info = info;
            this.part = part;
            this.uri = uri;
        }

        public ServerPacksPayload.PackInfo info() {
            return info;
        }

        /** 0..1 or -1 when the size is unknown. */
        public float progress() {
            // For example, size 1000 with 250 received gives 0.25; a size of 0 or less reports -1,
            // and overshoot is clamped to 1.
            return info.size() <= 0 ? -1 : Math.min(1, (float) received / info.size());
        }

        /**
         * For example, a declared 5 MB gives 5 MB, a declared size of 0 or less gives 200 MiB, and
         * a declared size above 200 MiB is cut to 200 MiB.
         */
        long limit() {
            return info.size() > 0 ? Math.min(info.size(), MAX_PACK_BYTES) : MAX_PACK_BYTES;
        }
    }

    /** A download error carrying a localized, user-facing reason. */
    private static final class DownloadError extends IOException {
        final Component reason;

        DownloadError(String key, Object... args) {
            // A key such as "stalled" becomes talkingvillagers.download.error.stalled, filled with
            // the given arguments.
            this(Component.translatable("talkingvillagers.download.error." + key, args));
        }

        DownloadError(Component reason) {
            // The resolved text becomes the exception message, so log lines show readable wording.
            super(reason.getString());
            this.reason = reason;
        }

        /**
         * Any other throwable becomes the generic io reason with its message; String.valueOf turns
         * a null message into "null".
         */
        static Component reason(Throwable error) {
            return error instanceof DownloadError download
                    ? download.reason
                    : Component.translatable("talkingvillagers.download.error.io", String.valueOf(error.getMessage()));
        }
    }

    /**
     * Runs on WORKER, so this cleanup finishes before any chunk write or verification that is
     * queued on the same thread later.
     */
    public static void init() {
        WORKER.execute(() -> {
            try {
                Voicepacks.repository().deletePartFiles();
            } catch (IOException e) {
                TalkingVillagers.LOG.warn("Cannot delete unfinished downloads", e);
            }
        });
    }

    /**
     * Keeps only packs the client can fetch that are not already running, replacing any earlier
     * offer. An empty result does nothing. A trusted server starts at once; otherwise the prompt
     * waits for tick.
     */
    static void onServerPacks(List<ServerPacksPayload.PackInfo> missing) {
        offered = missing.stream()
                .filter(PackDownloads::canDownload)
                .filter(pack -> !ACTIVE.containsKey(pack.sha256()))
                .toList();
        if (offered.isEmpty()) {
            return;
        }
        if (Configs.client().trustedServers().contains(serverKey())) {
            start(offered);
        } else {
            promptPending = true;
        }
    }

    /** The client can download the pack, either from the server or over HTTP. */
    public static boolean canDownload(ServerPacksPayload.PackInfo pack) {
        // A declared size of 0 or less passes the size check; limit() then applies the 200 MiB cap
        // while the data arrives.
        return LoadedPack.isSha256(pack.sha256())
                && (pack.downloadable() || httpUri(pack.url()).isPresent())
                && pack.size() <= MAX_PACK_BYTES;
    }

    /** The URI to download from over HTTP, if {@code url} is a usable http(s) URL. */
    static Optional<URI> httpUri(String url) {
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            return Optional.empty();
        }
        try {
            URI uri = new URI(url);
            return uri.getHost() == null ? Optional.empty() : Optional.of(uri);
        } catch (URISyntaxException e) {
            return Optional.empty();
        }
    }

    /** Marks the cached packs as used, on the download worker. */
    static void markUsed(Set<String> sha256s) {
        // Queued on WORKER so it cannot run during a verification or cache prune.
        WORKER.execute(() -> Voicepacks.repository().markCachedUsed(sha256s));
    }

    /** Fails stalled downloads and shows the pending download prompt. */
    public static void tick(Minecraft minecraft) {
        long now = Util.getMillis();
        // For example, with lastProgress at 10,000 ms and now at 40,001 ms, the gap of 30,001
        // exceeds 30,000 and the download counts as stalled.
        List<Download> stalled = ACTIVE.values().stream()
                .filter(candidate -> !candidate.verifying && now - candidate.lastProgress > STALL_TIMEOUT_MS)
                .toList();
        if (!stalled.isEmpty()) {
            // Stalled packs are failed and added back to the offer, without duplicates, so the
            // prompt offers a retry.
            List<ServerPacksPayload.PackInfo> again = new ArrayList<>(offered);
            for (Download download : stalled) {
                fail(download, new DownloadError("stalled", STALL_TIMEOUT_MS / 1000));
                if (!again.contains(download.info)) {
                    again.add(download.info);
                }
            }
            offered = List.copyOf(again);
            promptPending = true;
        }
        // The flag is cleared before opening, so the prompt opens at most once per request; an
        // empty offer just clears it.
        if (promptPending && minecraft.player != null && minecraft.gui.screen() == null) {
            promptPending = false;
            if (!offered.isEmpty()) {
                minecraft.gui.setScreen(new DownloadPromptScreen(offered));
            }
        }
    }

    public static String serverKey() {
        ServerData server = Minecraft.getInstance().getCurrentServer();
        // The empty string when there is no current server; accept then skips trusting.
        return server == null ? "" : server.ip;
    }

    /** Starts the downloads the user agreed to, optionally trusting the server. */
    public static void accept(List<ServerPacksPayload.PackInfo> packs, boolean always) {
        // Trust is saved only when a server key exists; the downloads start either way.
        if (always && !serverKey().isEmpty()) {
            Configs.setClient(Configs.client().trusting(serverKey()));
        }
        start(packs);
    }

    public static Map<String, Download> active() {
        // A snapshot: callers cannot change ACTIVE through it and do not see later changes.
        return Map.copyOf(ACTIVE);
    }

    private static void start(List<ServerPacksPayload.PackInfo> packs) {
        Path cache = Voicepacks.repository().cacheDirectory();
        try {
            // Without the cache directory no part file can be created, so a failure here aborts
            // every download in the list.
            Files.createDirectories(cache);
        } catch (IOException e) {
            TalkingVillagers.LOG.error("Cannot create {}", cache, e);
            return;
        }
        int started = 0;
        for (ServerPacksPayload.PackInfo pack : packs) {
            // Skips packs that are already downloading or already in the index, so accepting twice
            // starts nothing new.
            if (ACTIVE.containsKey(pack.sha256()) || Voicepacks.index().byHash(pack.sha256()).isPresent()) {
                continue;
            }
            // The hash is checked here again because accept receives its list from the caller.
            // Normalizing and requiring the cache directory as parent keeps the part file directly
            // inside the cache, even if the name contains path segments.
            Path part = cache.resolve(pack.sha256() + ".part").normalize();
            if (!LoadedPack.isSha256(pack.sha256())
                    || !cache.normalize().equals(part.getParent())) {
                TalkingVillagers.LOG.warn("Not downloading {}, invalid checksum from the server", pack.name());
                continue;
            }
            // HTTP is used whenever the URL is usable; otherwise the pack is requested from the
            // server.
            Download download = new Download(pack, part, httpUri(pack.url()).orElse(null));
            ACTIVE.put(pack.sha256(), download);
            started++;
            if (download.uri != null) {
                startHttp(download);
            } else {
                // Sending a request resets the stall clock of every server-fed download, so the
                // ones already waiting are not counted as stalled while the server works through
                // requests; onChunk resets the clocks the same way.
                ACTIVE.values().stream()
                        .filter(other -> other.uri == null)
                        .forEach(other -> other.lastProgress = Util.getMillis());
                Services.NETWORK.sendToServer(new RequestPackPayload(pack.sha256()));
            }
        }
        // The count covers only downloads actually started and can be 0.
        toast(Component.translatable("talkingvillagers.download.started", started), null);
    }

    private static void startHttp(Download download) {
        // Captured so the completion handler can tell that a disconnect happened during the
        // transfer.
        int current = session;
        try {
            download.http = CompletableFuture
                    .runAsync(() -> downloadHttp(download), HTTP_WORKERS)
                    .whenComplete((ignored, error) -> Minecraft.getInstance().execute(() -> {
                        // Ignored if the client disconnected or the download was already failed or
                        // replaced, for example by tick's stall check.
                        if (current != session || ACTIVE.get(download.info.sha256()) != download) {
                            return;
                        }
                        if (error != null) {
                            // runAsync wraps the thrown exception in a CompletionException, so the
                            // cause is unwrapped to keep a DownloadError's reason.
                            fail(download, error.getCause() != null ? error.getCause() : error);
                        } else {
                            verifyLater(download);
                        }
                    }));
        } catch (RuntimeException e) {
            fail(download, e);
        }
    }

    /** Downloads the pack over HTTP and writes it to the download file. */
    private static void downloadHttp(Download download) {
        // Clears an interrupt left on this pooled thread by an earlier download, so it does not
        // abort this one.
        Thread.interrupted();
        // Published before the cancelled check, so a close racing with the start either sees the
        // thread and interrupts it or is caught by the check.
        download.httpThread = Thread.currentThread();
        try {
            if (download.cancelled) {
                throw new DownloadError("cancelled");
            }
            HttpRequest request = HttpRequest.newBuilder(download.uri)
                    .timeout(Duration.ofSeconds(30))
                    .build();
            // Blocks this pool thread; a slow body afterwards is caught by tick's stall check.
            HttpResponse<InputStream> response = HTTP_CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                // The try-with-resources closes the body even when the status is not 200.
                if (response.statusCode() != 200) {
                    throw new DownloadError("http", response.statusCode());
                }
                // A declared length over the limit fails before anything is written; without the
                // header, the limit is enforced while reading.
                OptionalLong length = response.headers().firstValueAsLong("Content-Length");
                if (length.isPresent() && length.getAsLong() > download.limit()) {
                    throw new DownloadError("too_large");
                }
                try (OutputStream out = Files.newOutputStream(download.part)) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = body.read(buffer)) >= 0) {
                        if (download.cancelled) {
                            throw new DownloadError("cancelled");
                        }
                        // For example, with limit 1000 and 960 bytes received, a 64-byte read
                        // makes 1024, which fails as too_large before the write.
                        if (download.received + read > download.limit()) {
                            throw new DownloadError("too_large");
                        }
                        out.write(buffer, 0, read);
                        download.received += read;
                        download.lastProgress = Util.getMillis();
                    }
                }
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The partial file is removed on any failure; a failure after cancellation, such as
            // the interrupted read, is reported as cancelled.
            deletePart(download);
            throw new CompletionException(download.cancelled ? new DownloadError("cancelled") : e);
        } finally {
            // Tells close's worker task that this thread no longer writes the file.
            download.httpThread = null;
        }
    }

    public static void onChunk(PackChunkPayload chunk) {
        Download download = ACTIVE.get(chunk.sha256());
        if (download == null || download.uri != null) {
            // Unknown download, or one that runs over HTTP: ignore the chunk.
            return;
        }
        // A total of -1 is how the server refuses the request.
        if (chunk.total() == -1) {
            fail(download, new DownloadError("refused"));
            return;
        }
        // Chunks must match the declared size, arrive in order without gaps and not run past the
        // end. For example, with 4096 bytes accepted, a 4096-byte chunk at offset 4096 of 10,000
        // passes and accepted becomes 8192.
        if (chunk.total() != download.info.size()
                || chunk.offset() != download.accepted
                || chunk.offset() + chunk.data().length > chunk.total()) {
            fail(download, new DownloadError("unexpected"));
            return;
        }
        download.accepted += chunk.data().length;
        ACTIVE.values().stream()
                .filter(other -> other.uri == null)
                .forEach(other -> other.lastProgress = Util.getMillis());
        // The last chunk marks the download as verifying at once, so the stall check skips it
        // while the worker catches up.
        boolean last = download.accepted == chunk.total();
        if (last) {
            download.verifying = true;
        }
        int current = session;
        // Gathered here rather than on the download worker.
        Set<String> keep = last ? ClientVoices.serverPackHashes() : Set.of();
        // WORKER runs tasks one at a time in submission order, so chunks reach the file in the
        // order they were accepted.
        WORKER.execute(() -> {
            // A closed download's queued chunks are dropped and not written.
            if (download.cancelled) {
                return;
            }
            try {
                // Opened on the first chunk and truncating, so a leftover file with the same name
                // is overwritten.
                if (download.channel == null) {
                    download.channel = FileChannel.open(download.part,
                            StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
                }
                ByteBuffer buffer = ByteBuffer.wrap(chunk.data());
                // A single write call may not drain the buffer.
                while (buffer.hasRemaining()) {
                    download.channel.write(buffer);
                }
                download.received += chunk.data().length;
                if (last) {
                    // Closed before verify reads the file, so all data is flushed and the handle
                    // is released.
                    download.channel.close();
                    download.channel = null;
                    verify(download, current, keep);
                }
            } catch (IOException e) {
                closeChannel(download);
                deletePart(download);
                // The worker cleans up, then the failure is reported on the client thread, only if
                // the session and download are still current.
                Minecraft.getInstance().execute(() -> {
                    if (current == session && ACTIVE.get(download.info.sha256()) == download) {
                        fail(download, e);
                    }
                });
            }
        });
    }

    /** Verifies a finished HTTP download on the download worker. */
    private static void verifyLater(Download download) {
        // Runs on the client thread from the completion handler; the stall check stops and the
        // session and kept hashes are captured before queueing the verification.
        download.verifying = true;
        int current = session;
        Set<String> keep = ClientVoices.serverPackHashes();
        WORKER.execute(() -> verify(download, current, keep));
    }

    /** Verifies the downloaded pack and, on success, moves it into the cache. */
    private static void verify(Download download, int current, Set<String> keep) {
        DownloadError error = null;
        try {
            LoadedPack pack = PackReader.read(download.part);
            if (!pack.sha256().equals(download.info.sha256())) {
                error = new DownloadError("checksum");
            } else if (pack.isUsable()) {
                Path target = download.part.resolveSibling(download.info.sha256() + ".voicepack");
                SafeFiles.move(download.part, target);
                Voicepacks.repository().pruneCache(CACHE_LIMIT, keep);
                Voicepacks.reload();
            } else {
                error = new DownloadError("invalid", pack.errors().getFirst().message());
            }
        } catch (IOException e) {
            error = new DownloadError(DownloadError.reason(e));
        }
        if (error != null) {
            deletePart(download);
        }
        DownloadError result = error;
        // The outcome is reported on the client thread and ignored if stale; an install already
        // done stays in place.
        Minecraft.getInstance().execute(() -> {
            if (current != session || ACTIVE.get(download.info.sha256()) != download) {
                return;
            }
            if (result != null) {
                fail(download, result);
            } else {
                ACTIVE.remove(download.info.sha256());
                toast(Component.translatable("talkingvillagers.download.done"),
                        Component.literal(download.info.name()));
            }
        });
    }

    /**
     * Removes the download from ACTIVE before closing, so late callbacks see it as stale, then
     * logs and shows the reason in a toast.
     */
    private static void fail(Download download, Throwable error) {
        Component reason = DownloadError.reason(error);
        TalkingVillagers.LOG.warn("Download of voicepack {} failed: {}", download.info.name(), error.getMessage());
        ACTIVE.remove(download.info.sha256());
        close(download);
        toast(Component.translatable("talkingvillagers.download.failed"),
                Component.literal(download.info.name() + ": ").append(reason));
    }

    /** Cancels the download, interrupting an in-flight HTTP read so its worker frees the file. */
    private static void close(Download download) {
        // Set first, so chunk writes already queued on WORKER skip themselves and the HTTP loop
        // stops at its next read.
        download.cancelled = true;
        Thread httpThread = download.httpThread;
        if (httpThread != null) {
            httpThread.interrupt();
        }
        // Queued after any pending chunk writes, so the channel is closed only after they run or
        // skip.
        WORKER.execute(() -> {
            closeChannel(download);
            // The interrupted HTTP thread may still be writing the file: leave deleting it
            // to that thread's error handling to avoid racing with it.
            if (download.httpThread == null) {
                deletePart(download);
            }
        });
    }

    /**
     * Close errors are ignored, because the file is deleted or the failure is already being
     * reported.
     */
    private static void closeChannel(Download download) {
        try {
            if (download.channel != null) {
                download.channel.close();
                download.channel = null;
            }
        } catch (IOException ignored) {
        }
    }

    private static void deletePart(Download download) {
        try {
            // A file that is already gone is not an error.
            Files.deleteIfExists(download.part);
        } catch (IOException e) {
            TalkingVillagers.LOG.warn("Cannot delete {}", download.part, e);
        }
    }

    /** Cancels downloads and forgets the pending prompt on disconnect. */
    public static void onDisconnect() {
        // Bumped before closing, so callbacks already queued see the mismatch and do nothing.
        session++;
        // close leaves ACTIVE unchanged, so the map is cleared afterwards.
        ACTIVE.values().forEach(PackDownloads::close);
        ACTIVE.clear();
        offered = List.of();
        promptPending = false;
    }

    private static void toast(Component title, @Nullable Component message) {
        // addOrUpdate replaces the text of an open toast with the same id; a null message shows
        // only the title.
        SystemToast.addOrUpdate(Minecraft.getInstance().gui.toastManager(), TOAST, title, message);
    }
}

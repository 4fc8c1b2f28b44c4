/*
 * Moves packs from a dedicated server, started as a separate process, to the client in this JVM
 * that connects to it on the loopback address. Packs travel either streamed in chunks or fetched
 * from an HTTP URL the server offers. Each test writes packs into the server folder and starts a
 * Server with a config. It connects, answers the download prompt and ticks the client until a
 * printed line or condition appears. Downloads land in the client's cache directory by hash; they,
 * loopback entries in trustedServers and the HTTP server are all removed after each test.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;

import me.dortetia.talkingvillagers.client.ClientVoices;
import me.dortetia.talkingvillagers.client.PackDownloads;
import me.dortetia.talkingvillagers.client.gui.DownloadPromptScreen;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Packs travel from a dedicated server, run in a JVM of its own, to this JVM's client that joins
 * it on 127.0.0.1: streamed in chunks or fetched over HTTP, and the errors on the way.
 */
class PackTransferTest {

    /**
     * tickUntil clears and fills this buffer, and tickUntilShown's condition reads it, so the
     * condition sees output from earlier ticks of the same wait.
     */
    private static final StringBuilder SEEN = new StringBuilder();
    /**
     * Hashes of every pack written, so their cached copies can be deleted afterwards.
     */
    private final List<String> hashes = new ArrayList<>();
    private HttpServer http;

    /**
     * Restarting returns the client to singleplayer, leaving the server the test closed.
     */
    @AfterEach
    void backToSingleplayer() throws IOException {
        Minecraft.getInstance().gui.setScreen(null);
        TestGame.restart();
        if (http != null) {
            http.stop(0);
        }
        Configs.client().trustedServers().stream().filter(key -> key.startsWith("127.0.0.1:"))
                .forEach(key -> Configs.setClient(Configs.client().distrusting(key)));
        for (String hash : hashes) {
            Files.deleteIfExists(Voicepacks.repository().cacheDirectory().resolve(hash + ".voicepack"));
        }
        Voicepacks.reload();
    }

    @Test
    void streamsMissingPackAfterYesAndItsLinesPlay() throws Exception {
        Path dir = Files.createTempDirectory("talkingvillagers-server");
        // 100,000 bytes of noise make the pack longer than one 64 KiB chunk, so a chunk at offset
        // 65536 must follow the first.
        String hash = pack(dir, "streamed", 100_000);
        // Below the config's range of 64 and up, which the file keeps with a warning: a second's
        // credit is less than one full chunk.
        try (Server server = new Server(dir, "{\"packDownload\": {\"kbpsPerPlayer\": 32}}")) {
            TestGame.connect(server.port);
            tickUntil(() -> Minecraft.getInstance().gui.screen() instanceof DownloadPromptScreen);
            press("Download");
            String download = tickUntilShown("[toast] Voicepack downloaded - Pack streamed");
            assertTrue(download.contains("offset=65536"), download);
            assertTrue(Voicepacks.index().byHash(hash).isPresent());
            assertTrue(Files.isRegularFile(Voicepacks.repository().cacheDirectory().resolve(hash + ".voicepack")));
            assertFalse(Files.exists(Voicepacks.repository().cacheDirectory().resolve(hash + ".part")));
            // The server receiving the hash in client_packs shows that the client announced the
            // new pack.
            server.await("client_packs ClientPacksPayload[packHashes=[" + hash + "]]");

            // The line plays from the path that holds the downloaded pack's hash, so it is served
            // from the cache.
            server.command("/tv voice say @e[type=villager,limit=1] greeting");
            tickUntilShown("[sound] talkingvillagers:sounds/voice/" + hash + "/streamed/greeting.ogg");
        }
    }

    @Test
    void fetchesOfferedUrlOverHttpAndAlwaysTrustsTheServer() throws Exception {
        Path dir = Files.createTempDirectory("talkingvillagers-server");
        List<String> fetched = new CopyOnWriteArrayList<>();
        String first = pack(dir, "fetched", 0);
        // Answers any request with the file of the same name from the server's voicepacks folder,
        // recording the path asked for.
        serve(exchange -> {
            fetched.add(exchange.getRequestURI().getPath());
            return Files.readAllBytes(dir.resolve("voicepacks").resolve(Path.of(exchange.getRequestURI().getPath()).getFileName()));
        });
        // The client fetches the offered base URL plus the pack's file name, here
        // /packs/fetched.voicepack.
        try (Server server = new Server(dir, "{\"packDownload\": {\"url\": \"http://127.0.0.1:" + http.getAddress().getPort() + "/packs\"}}")) {
            TestGame.connect(server.port);
            tickUntil(() -> Minecraft.getInstance().gui.screen() instanceof DownloadPromptScreen);
            // "Always" downloads and adds host:port to trustedServers.
            press("Always");
            String download = tickUntil(() -> Voicepacks.index().byHash(first).isPresent());
            // No pack_chunk output means nothing was streamed.
            assertFalse(download.contains("pack_chunk"), download);
            assertTrue(fetched.contains("/packs/fetched.voicepack"), fetched::toString);
            assertTrue(Configs.client().trustedServers().contains("127.0.0.1:" + server.port));

            // A trusted server's next offer downloads without asking.
            String second = pack(dir, "trusted", 0);
            server.command("/tv packs reload");
            tickUntil(() -> {
                assertFalse(Minecraft.getInstance().gui.screen() instanceof DownloadPromptScreen);
                return Voicepacks.index().byHash(second).isPresent();
            });
        }
    }

    @Test
    void refusalsMismatchesAndOversizedPacksReachThePlayer() throws Exception {
        Path dir = Files.createTempDirectory("talkingvillagers-server");
        // About 15 seconds of chunks at 64 KiB a second, so the reload below lands while the transfer still runs.
        String hash = pack(dir, "refused", 1_000_000);
        // The HTTP body is swapped between attempts to produce each failure in turn.
        AtomicReference<byte[]> body = new AtomicReference<>();
        serve(exchange -> body.get());
        try (Server server = new Server(dir, "{\"packDownload\": {\"kbpsPerPlayer\": 64}}")) {
            TestGame.connect(server.port);
            tickUntil(() -> Minecraft.getInstance().gui.screen() instanceof DownloadPromptScreen);
            press("Download");
            // Waiting for the first chunk ensures the reload below interrupts a running transfer.
            tickUntilShown("pack_chunk");
            // Downloads switched off: the queued transfer is dropped on reload, a new request is refused.
            server.configure("{\"packDownload\": {\"enabled\": false}}");
            server.command("/tv reload");
            tickUntilShown("[toast] Voicepack download failed - Pack refused: The server refused the pack");
            // After the reload the server no longer marks the pack as downloadable, and accepting
            // it again ends in the refusal text.
            tickUntil(() -> !ClientVoices.missingPacks().getFirst().downloadable());
            PackDownloads.accept(ClientVoices.missingPacks(), false);
            tickUntilShown("The server refused the pack");

            String url = "http://127.0.0.1:" + http.getAddress().getPort();
            // A URL that is not http is not downloadable.
            assertFalse(PackDownloads.canDownload(new ServerPacksPayload.PackInfo("refused", "Pack refused", "1.0", hash, 10, false,
                    "ftp://127.0.0.1/refused.voicepack")));
            server.configure("{\"packDownload\": {\"url\": \"" + url + "\"}}");
            server.command("/tv reload");
            tickUntil(() -> !ClientVoices.missingPacks().getFirst().url().isEmpty());
            // A different valid pack at the URL fails the sha256 check.
            body.set(Files.readAllBytes(TestPacks.write(dir.resolve("other.voicepack"), TestPacks.manifest("other", "1.0"))));
            PackDownloads.accept(ClientVoices.missingPacks(), false);
            tickUntilShown("[toast] Voicepack download failed - Pack refused: The file does not match its checksum");
            // One byte more than the advertised size is refused as too large.
            body.set(new byte[(int) ClientVoices.missingPacks().getFirst().size() + 1]);
            PackDownloads.accept(ClientVoices.missingPacks(), false);
            tickUntilShown("[toast] Voicepack download failed - Pack refused: The pack is too large");
            // None of the failures install the pack or leave a .part file behind.
            assertTrue(Voicepacks.index().byHash(hash).isEmpty());
            try (var files = Files.list(Voicepacks.repository().cacheDirectory())) {
                assertTrue(files.noneMatch(file -> file.toString().endsWith(".part")));
            }
        }
    }

    /** Writes a pack with a voice for villagers, grown by that many random bytes; gives its hash. */
    private String pack(Path dir, String id, int padding) throws Exception {
        Path file = TestPacks.write(dir.resolve("voicepacks").resolve(id + ".voicepack"),
                TestPacks.manifest(id, "1.0", TestPacks.voice(id, "\"villager\"", "neutral", "greeting")));
        if (padding > 0) {
            byte[] noise = new byte[padding];
            // A fixed seed makes the same noise each run; random bytes do not compress, so the
            // archive grows by about the padding.
            new Random(1).nextBytes(noise);
            try (FileSystem zip = FileSystems.newFileSystem(file)) {
                Files.write(zip.getPath("noise.bin"), noise);
            }
        }
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
        hashes.add(hash);
        return hash;
    }

    interface Body {
        byte[] of(com.sun.net.httpserver.HttpExchange exchange) throws IOException;
    }

    /**
     * Binds the loopback address on port 0 so the system picks a free port; each request, whatever
     * its path, gets a 200 with the exact body length.
     */
    private void serve(Body body) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            byte[] bytes = body.of(exchange);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
    }

    /**
     * Presses the first button of the current screen whose label starts with the text, and fails
     * if there is none.
     */
    private static void press(String label) {
        for (AbstractWidget widget : Minecraft.getInstance().gui.screen().children()) {
            if (widget instanceof Button button && widget.getMessage().getString().startsWith(label)) {
                button.onPress();
                return;
            }
        }
        throw new AssertionError("No button " + label);
    }

    /** Ticks the client until done (at most 20 s); gives what it printed meanwhile. */
    private static String tickUntil(BooleanSupplier done) {
        SEEN.setLength(0);
        // The condition is checked before each tick, so nothing is ticked if it already holds.
        // Each round ticks once and sleeps 10 ms so network threads can move, and fails with
        // everything printed after 20 seconds.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); !done.getAsBoolean(); ) {
            assertTrue(System.nanoTime() < end, () -> "Timed out; the client printed:\n" + SEEN);
            SEEN.append(TestGame.output(() -> {
                TestGame.get().ticks(1);
                Thread.sleep(10);
            }));
        }
        return SEEN.toString();
    }

    private static String tickUntilShown(String text) {
        return tickUntil(() -> SEEN.indexOf(text) >= 0);
    }

    /** A dedicated server in its own JVM (this JVM's java, agent and class path) on a free port, with its console. */
    private static final class Server implements AutoCloseable {
        final int port;
        private final Path dir;
        private final Process process;
        private final Writer console;
        private final StringBuffer out = new StringBuffer();

        Server(Path dir, String config) throws Exception {
            this.dir = dir;
            configure(config);
            // A socket on port 0 learns a free port and closes before the server binds it.
            try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = free.getLocalPort();
            }
            // The same java, the same JVM arguments (agent included) and the same class path,
            // starting standin.Launcher as a server for the current loader on that port.
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString()));
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
            command.addAll(List.of("-cp", System.getProperty("java.class.path"), "standin.Launcher",
                    "--loader", TestGame.loader(), "--server", String.valueOf(port), dir.toString()));
            // Errors are merged into the output so await's failure message shows them.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            console = new java.io.OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
            // StringBuffer is synchronized, so this thread can append while await reads.
            Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                    .lines().forEach(line -> out.append(line).append('\n')));
            reader.setDaemon(true);
            reader.start();
            // The constructor returns only once the server prints that it is up.
            await("[host] Dedicated server on");
        }

        /**
         * Writing the config only takes effect on the running server after a reload command.
         */
        void configure(String config) throws IOException {
            Files.createDirectories(dir.resolve("config"));
            Files.writeString(dir.resolve("config/talkingvillagers-server.json"), config);
        }

        void command(String line) throws IOException {
            console.write(line + "\n");
            console.flush();
        }

        void await(String text) throws InterruptedException {
            // Polls every 20 ms and fails after 20 seconds or as soon as the process has exited.
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); out.indexOf(text) < 0; Thread.sleep(20)) {
                assertTrue(System.nanoTime() < end && process.isAlive(), () -> "The server printed:\n" + out);
            }
        }

        @Override
        public void close() throws Exception {
            console.close();
            // A server still running after 10 seconds is killed.
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}

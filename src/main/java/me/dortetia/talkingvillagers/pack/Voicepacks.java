/*
 * Owns the one PackRepository rooted in the voicepacks folder under the game directory and drives
 * its rescans. reload scans on the calling thread, logs each pack's errors or warnings, then runs
 * the registered listeners. reloadAsync hands the same work to one daemon thread and gives every
 * call made before that thread starts the same future. The class lock guards the listener list and
 * the pending future.
 */
package me.dortetia.talkingvillagers.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.Problem;
import me.dortetia.talkingvillagers.core.pack.PackIndex;
import me.dortetia.talkingvillagers.core.pack.PackRepository;
import me.dortetia.talkingvillagers.platform.Services;

import org.jspecify.annotations.Nullable;

public final class Voicepacks {

    public static final String DIRECTORY = "voicepacks";

    /**
     * Built during class initialization, so the platform's game directory must be available when
     * this class is first used.
     */
    private static final PackRepository REPOSITORY =
            new PackRepository(Services.PLATFORM.getGameDir().resolve(DIRECTORY));
    private static final List<Runnable> RELOAD_LISTENERS = new ArrayList<>();
    /** Runs asynchronous reloads on a single background daemon thread. */
    private static final ExecutorService RELOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Talking Villagers reload");
        // As a daemon, the reload thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        return thread;
    });

    // Requests that arrive during a reload are folded into a single extra rescan
    // rather than queueing one rescan per request.
    private static @Nullable CompletableFuture<PackIndex> queued;

    private Voicepacks() {}

    public static PackRepository repository() {
        return REPOSITORY;
    }

    public static PackIndex index() {
        return REPOSITORY.index();
    }

    /**
     * Registers a listener that runs after each successful reload, on the thread
     * that performed the reload.
     */
    public static synchronized void onReload(Runnable listener) {
        RELOAD_LISTENERS.add(listener);
    }

    /**
     * Returns the pending future while one is waiting. For example, three calls before the worker
     * starts all get one future and cause one scan. A call made after the worker has cleared the
     * pending future gets a new one, and its scan runs after the current scan on the single
     * thread.
     */
    public static synchronized CompletableFuture<PackIndex> reloadAsync() {
        if (queued != null) return queued;
        CompletableFuture<PackIndex> future = new CompletableFuture<>();
        queued = future;
        RELOADER.execute(() -> {
            synchronized (Voicepacks.class) {
                // Cleared before scanning so a request made mid-scan lands in the next round.
                queued = null;
            }
            try {
                // reload handles IOException itself, so only a RuntimeException can fail the
                // future here.
                future.complete(reload());
            } catch (RuntimeException e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }

    /**
     * If the scan throws IOException, the error is logged, the repository's current index is
     * returned and no listener runs, so async callers see success with the old index.
     */
    public static PackIndex reload() {
        PackIndex index;
        try {
            index = REPOSITORY.reload();
        } catch (IOException e) {
            TalkingVillagers.LOG.error("Cannot read voicepacks from {}", REPOSITORY.directory(), e);
            return REPOSITORY.index();
        }
        log(index);
        List<Runnable> listeners;
        // Copying under the lock lets listeners run outside it, so a listener that registers
        // another listener does not change the list being iterated.
        synchronized (Voicepacks.class) {
            listeners = List.copyOf(RELOAD_LISTENERS);
        }
        listeners.forEach(Runnable::run);
        return index;
    }

    private static void log(PackIndex index) {
        for (LoadedPack pack : index.all()) {
            String name = pack.source().getFileName().toString();
            // An unusable pack logs only its errors; its warnings are skipped.
            if (!pack.isUsable()) {
                TalkingVillagers.LOG.error("Voicepack {} cannot be loaded:", name);
                pack.errors().forEach(error -> TalkingVillagers.LOG.error("  {}", error));
                continue;
            }
            pack.warnings().stream()
                    .map(Problem::toString)
                    .forEach(warning -> TalkingVillagers.LOG.warn("Voicepack {}: {}", name, warning));
        }
        // The downloaded-pack count is added only when the cached set is not empty.
        if (index.cached().isEmpty()) {
            TalkingVillagers.LOG.info("Loaded {} voicepack(s) with {} voice(s) from {}",
                    index.active().size(), index.voices().size(), REPOSITORY.directory());
        } else {
            TalkingVillagers.LOG.info("Loaded {} voicepack(s) with {} voice(s) from {}, plus {} downloaded from servers",
                    index.active().size(), index.voices().size(), REPOSITORY.directory(), index.cached().size());
        }
    }
}

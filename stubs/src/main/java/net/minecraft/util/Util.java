// Stand-in for Minecraft's Util: the game clock and its background worker pools.
package net.minecraft.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Util {
    private static final ExecutorService IO_POOL = pool("IO-Worker");
    private static final ExecutorService NON_CRITICAL_IO_POOL = pool("Download-Worker");

    private Util() {
    }

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static ExecutorService nonCriticalIoPool() {
        return NON_CRITICAL_IO_POOL;
    }

    /**
     * Every thread of a pool gets the same name here, where Minecraft numbers its worker threads.
     */
    private static ExecutorService pool(String name) {
        return Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        });
    }
}

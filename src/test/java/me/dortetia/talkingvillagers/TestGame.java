package me.dortetia.talkingvillagers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import standin.Launcher;

/**
 * The game the tests run in: the mod is loaded once per test run by the loader whose resources are
 * on the class path, into one game folder; worlds start and stop in it as in the game.
 */
final class TestGame {

    static final Path DIR = createDir();
    private static Launcher game;

    private TestGame() {}

    static String loader() {
        return TestGame.class.getClassLoader().getResource("fabric.mod.json") != null ? "fabric" : "neoforge";
    }

    /** The running world, started on first use. */
    static synchronized Launcher get() {
        if (game == null) {
            output(() -> game = Launcher.start(loader(), DIR));
        }
        return game;
    }

    /** Stops the running world, if any, and starts it again; gives what the host printed meanwhile. */
    static synchronized String restart() {
        return output(() -> {
            if (game != null) {
                game.stop();
            }
            game = Launcher.start(loader(), DIR);
        });
    }

    /** Stops the running world, if any, and joins the dedicated server on 127.0.0.1 instead; restart() goes back. */
    static synchronized void connect(int port) {
        output(() -> {
            if (game != null) {
                game.stop();
            }
            game = Launcher.connect(loader(), DIR, port);
        });
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action and gives what it printed to the console (chat, payloads, sounds). */
    static synchronized String output(Action action) {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            System.setOut(console);
        }
        console.print(out);
        return out.toString();
    }

    private static Path createDir() {
        try {
            return Files.createTempDirectory("talkingvillagers-game");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

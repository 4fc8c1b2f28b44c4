package me.dortetia.talkingvillagers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.Launcher;
import standin.ScreenConsole;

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

    /** A screen console line ({@code :menu}, {@code :press N}...) as the player types it; gives what it printed. */
    static String screen(String line) {
        return output(() -> ScreenConsole.run(get(), line));
    }

    /** The number of the first widget labelled {@code label...} after {@code text} in a printed screen. */
    static String number(String print, String text, String label) {
        Matcher widget = Pattern.compile("#(\\d+) \\w+: " + Pattern.quote(label)).matcher(print);
        if (!print.contains(text) || !widget.find(print.indexOf(text))) throw new AssertionError(label + " after " + text + " in\n" + print);
        return widget.group(1);
    }

    /** The console line pressing that widget. */
    static String press(String print, String text, String label) {
        return ":press " + number(print, text, label);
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
        return capture(System.out, System::setOut, action);
    }

    /** Runs the action and gives what it logged (the mod's log goes to standard error). */
    static synchronized String log(Action action) {
        return capture(System.err, System::setErr, action);
    }

    /** Runs the action with the stream caught, then passes on and gives what was written to it. */
    private static String capture(PrintStream console, Consumer<PrintStream> set, Action action) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        set.accept(new PrintStream(out, true));
        try {
            action.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            set.accept(console);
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

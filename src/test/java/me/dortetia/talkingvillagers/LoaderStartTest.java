package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import me.dortetia.talkingvillagers.platform.Services;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.spongepowered.asm.mixin.MixinEnvironment;

import standin.Launcher;

/** The mod started as each loader starts it; the tests run once with each loader's resources. */
class LoaderStartTest {

    @TempDir
    Path gameDir;

    @Test
    void startsOnFabric() throws Exception {
        assumeTrue(getClass().getClassLoader().getResource("fabric.mod.json") != null);
        assertStarts("fabric", "Fabric");
    }

    @Test
    void startsOnNeoForge() throws Exception {
        assumeTrue(getClass().getClassLoader().getResource("META-INF/neoforge.mods.toml") != null);
        assertStarts("neoforge", "NeoForge");
    }

    private void assertStarts(String loader, String platform) throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            Launcher game = Launcher.start(loader, gameDir);
            game.command("/tv packs list");
            // Applies every mixin now, also those whose target the start did not load.
            MixinEnvironment.getCurrentEnvironment().audit();
            game.stop();
        } finally {
            System.setOut(console);
        }
        String log = out.toString();
        console.print(log);
        assertEquals(platform, Services.PLATFORM.getPlatformName());
        assertTrue(Files.isDirectory(gameDir.resolve("voicepacks")));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/talkingvillagers-server.json")));
        assertTrue(Files.isRegularFile(gameDir.resolve("config/talkingvillagers-client.json")));
        assertTrue(log.contains("[net] server -> client talkingvillagers:server_packs"), log);
        assertTrue(log.contains("[net] client -> server talkingvillagers:client_packs"), log);
        assertTrue(log.contains("[chat to Player] No voicepacks installed"), log);
    }
}

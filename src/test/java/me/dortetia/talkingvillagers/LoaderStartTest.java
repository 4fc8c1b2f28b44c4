/*
 * Starts the mod the way the current loader does and checks what a start must leave behind. It
 * needs platform identity, the voicepacks folder, both config files, a joined player, the pack
 * handshake in both directions, a working /tv command and a clean stop. Only the test for the
 * running loader runs; the other is skipped through an assumption.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;

import me.dortetia.talkingvillagers.platform.Services;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;

/** The mod started as each loader starts it; the tests run once with each loader's resources. */
class LoaderStartTest {

    @Test
    void startsOnFabric() {
        // assumeTrue marks the test as skipped, not failed, when the resources belong to the other
        // loader.
        assumeTrue(TestGame.loader().equals("fabric"));
        assertStarts("Fabric");
    }

    @Test
    void startsOnNeoForge() {
        assumeTrue(TestGame.loader().equals("neoforge"));
        assertStarts("NeoForge");
    }

    private void assertStarts(String platform) {
        // Each restart returns the log it produced; the second restart stops the first server, so
        // "Server stopped" is only in the combined log.
        String log = TestGame.restart();
        // output() captures what the command prints, so the chat answer can be checked apart from
        // the start log.
        String answer = TestGame.output(() -> {
            TestGame.get().command("/tv packs list");
            // Applies every mixin now, also those whose target the start did not load.
            MixinEnvironment.getCurrentEnvironment().audit();
        });
        log += TestGame.restart();
        assertEquals(platform, Services.PLATFORM.getPlatformName());
        assertTrue(Files.isDirectory(TestGame.DIR.resolve("voicepacks")));
        assertTrue(Files.isRegularFile(TestGame.DIR.resolve("config/talkingvillagers-server.json")));
        assertTrue(Files.isRegularFile(TestGame.DIR.resolve("config/talkingvillagers-client.json")));
        assertTrue(log.contains("[host] Player joined the game"), log);
        assertTrue(log.contains("[net] server -> client talkingvillagers:server_packs"), log);
        assertTrue(log.contains("[net] client -> server talkingvillagers:client_packs"), log);
        // The command's answer comes back as chat to the player.
        assertTrue(answer.startsWith("[chat to Player] "), answer);
        assertTrue(log.contains("[host] Server stopped"), log);
    }
}

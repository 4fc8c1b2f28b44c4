/*
 * Exercises the settings screen reached from the voicepacks screen by sending text commands to the
 * screen driver and reading its text dumps. It moves sliders, toggles buttons, types languages and
 * removes a trusted server, then restarts and checks what landed in the client and server JSON
 * files. It then sets a current server so the game counts as connected to a dedicated one, and
 * checks that server settings are shown inactive, refuse changes and leave the server file
 * untouched. The finally block restores the screen, the connection and both configs.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.TestGame.number;
import static me.dortetia.talkingvillagers.TestGame.press;
import static me.dortetia.talkingvillagers.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import me.dortetia.talkingvillagers.config.ClientConfig;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.config.ServerConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

import org.junit.jupiter.api.Test;

/** The settings screen, from the voicepacks screen: saved to both config files, server ones only where editable. */
class SettingsScreenTest {

    @Test
    void savesBothConfigsAndLocksServerSettingsOnADedicatedServer() throws Exception {
        TestGame.get();
        ClientConfig client = Configs.client();
        ServerConfig server = Configs.server();
        // Adds t.example so the screen has a trusted server row to remove; the original client
        // config is kept for restoring.
        Configs.setClient(client.trusting("t.example"));
        try {
            screen(":menu");
            // number looks up a widget's number next to a label in the screen dump, and each
            // action is sent to the screen as a colon command.
            String settings = screen(press(screen(":screen"), "", "Settings"));
            screen(":slide " + number(settings, "| Volume", "") + " 0.5");
            screen(":press " + number(settings, "| Subtitles", ""));
            screen(":slide " + number(settings, "| Female chance", "") + " 0.25");
            // The trailing newline keeps the match to the row labelled exactly Witch; switching it
            // off is what puts witch into disabledEntities.
            screen(":press " + number(settings, "| Witch\n", "ON"));
            // Typed text "de, FR x" is saved as ["de","fr"], as the server file check below shows.
            screen(":type " + number(settings, "| Preferred languages", "") + " de, FR x");
            String removed = screen(press(settings, "t.example", "Remove"));
            // After removal, widget #2 is the subtitle cycle pressed above, now reading Generic.
            assertTrue(!removed.contains("t.example") && removed.contains("#2 cycle: Generic"), removed);
            screen(press(removed, "", "Back"));

            // Restarting makes the checks read what saving wrote to disk, not values held in
            // memory.
            TestGame.restart();
            JsonObject clientFile = read(TestGame.DIR.resolve("config/talkingvillagers-client.json"));
            assertEquals(0.5, clientFile.get("volume").getAsDouble());
            assertEquals("generic", clientFile.get("subtitles").getAsString());
            // The saved list has the original size, so the removed t.example was not written.
            assertEquals(client.trustedServers().size(), clientFile.getAsJsonArray("trustedServers").size());
            JsonObject serverFile = read(Configs.serverFile());
            assertEquals(0.25, serverFile.get("femaleChance").getAsDouble());
            assertEquals("[\"witch\"]", serverFile.get("disabledEntities").toString());
            assertEquals("[\"de\",\"fr\"]", serverFile.get("preferredLanguages").toString());

            // A non-null current server makes the screen treat server settings as controlled
            // elsewhere.
            Minecraft.getInstance().currentServer = new ServerData();
            screen(":menu");
            String locked = screen(press(screen(":screen"), "", "Settings"));
            assertTrue(locked.contains("| Controlled by the server\n  | Female chance\n  | #3 slider: 25% (inactive)"), locked);
            String female = ":slide " + number(locked, "| Female chance", "") + " 0.75";
            // The inactive slider refuses the slide with an IllegalStateException, which the host
            // reports instead of applying.
            assertTrue(screen(female).contains("[host] cannot do " + female + ": java.lang.IllegalStateException: #3 is inactive"));
            screen(press(locked, "", "Back"));
            // The server file is unchanged after leaving the locked screen.
            assertEquals(serverFile, read(Configs.serverFile()));
        } finally {
            Minecraft.getInstance().currentServer = null;
            Minecraft.getInstance().gui.setScreen(null);
            Configs.setClient(client);
            Configs.setServer(server);
        }
    }

    private static JsonObject read(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }
}

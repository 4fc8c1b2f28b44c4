/*
 * Walks from the voicepacks screen into a pack's details, a voice's events and an event's lines.
 * It checks the text each screen shows, the on/off toggle backed by the server config, the event
 * search, and sound previews. The pack is written straight into the voicepacks folder and picked
 * up by pressing Reload. Previews are read from the printed "[sound]" lines, including the
 * "stopped" lines when a new preview or leaving the screen ends a playing one.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.TestGame.press;
import static me.dortetia.talkingvillagers.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** A pack's details, a voice's events and an event's lines, with previews, reached from the voicepacks screen. */
class PackDetailsScreenTest {

    @Test
    void showsVoicesEventsAndLinesAndPreviewsThem() throws Exception {
        // Voice a has greeting and no lines and voice b one laugh line, which gives "2 lines" and
        // "1 lines" in the list below.
        Path file = TestPacks.write(TestGame.DIR.resolve("voicepacks/det.voicepack"), TestPacks.manifest("det", "1.0.0",
                TestPacks.voice("a", "\"villager\"", "female", "greeting", "no"),
                TestPacks.voice("b", "\"witch\"", "male", "laugh")));
        try (FileSystem zip = FileSystems.newFileSystem(file)) {
            // Two seconds of sound at 44.1 kHz, so a preview still plays when the next action comes.
            Files.write(zip.getPath("sounds/a/greeting.ogg"), new byte[176400]);
        }
        try {
            screen(":menu");
            // Reload must come before Details, or the new det pack is not in the index.
            String details = screen(press(screen(press(screen(":screen"), "", "Reload")), "Pack det 1.0.0", "Details"));
            assertTrue(details.contains("Version 1.0.0 · en · 2 voices\n  |   By Tester\n"), details);
            assertTrue(details.contains("| Voice a Female\n  |   Villager · en · 2 lines"), details);
            assertTrue(details.contains("| Voice b Male\n  |   Witch · en · 1 lines"), details);

            // Sound paths carry the active pack's sha256, so the expected preview text is built
            // from the index after reloading.
            String hash = Voicepacks.index().active().get("det").sha256();
            String sound = "[sound] talkingvillagers:sounds/voice/" + hash + "/a/greeting.ogg";
            assertTrue(screen(press(details, "Voice a", "▶")).contains(sound), sound);
            // The button shows the voice's current state: pressing "On" switches it off in the
            // server config and greys the row, and pressing "Off" switches it back on.
            String off = screen(press(details, "Voice a", "On"));
            assertFalse(Configs.server().isVoiceEnabled(new VoiceRef("det", "a")));
            assertTrue(off.contains("Voice a Female (grey)"), off);
            screen(press(off, "Voice a", "Off"));
            assertTrue(Configs.server().isVoiceEnabled(new VoiceRef("det", "a")));

            String events = screen(press(details, "Voice a", "Lines"));
            assertTrue(events.contains("| greeting  1 lines\n") && events.contains("| no  1 lines\n"), events);
            // ":type 1" types into widget 1, the event filter; "zzz" matches no event and "greet"
            // keeps greeting.
            assertTrue(screen(":type 1 zzz").contains("Nothing found"));
            String lines = screen(press(screen(":type 1 greet"), "greeting", "Lines ›"));
            assertTrue(lines.contains("[screen] Voice a › greeting"), lines);
            assertTrue(lines.contains("| #0 a greeting\n  |   greeting.ogg"), lines);
            assertTrue(screen(press(lines, "#0 a greeting", "▶")).contains(sound));
            // The next preview stops the one still playing, and so does leaving the screen.
            String again = screen(press(lines, "#0 a greeting", "▶"));
            // The second preview first stops the first one, so the stopped line comes right before
            // the new sound line.
            assertTrue(again.contains(sound.replace("[sound] ", "[sound] stopped ") + "\n" + sound), again);
            assertTrue(screen(press(again, "", "Back")).contains(sound.replace("[sound] ", "[sound] stopped ")));
        } finally {
            // The screen is closed, the file deleted and the packs reloaded even when an assertion
            // fails, so later tests see no det pack.
            Minecraft.getInstance().gui.setScreen(null);
            Files.delete(file);
            Voicepacks.reload();
        }
    }
}

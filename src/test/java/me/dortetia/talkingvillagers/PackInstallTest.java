/*
 * Drops files on the voicepacks screen and checks the outcome on disk. Newer versions replace
 * installed ones and the replaced file goes to .trash. A new pack whose file name is taken gets a
 * free name ending in -2. Files that are not installable are refused all together with one reason
 * per file, and a version 1 pack is only converted when dropped alone. Files the tests may leave
 * in the voicepacks folder are deleted after each test and the packs are reloaded.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.TestGame.press;
import static me.dortetia.talkingvillagers.TestGame.screen;
import static me.dortetia.talkingvillagers.TestPacks.manifest;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Files dropped on the voicepacks screen: checked, confirmed and copied in, or refused with the reason. */
class PackInstallTest {
    /**
     * One villager voice with a greeting line, shared by every pack written here.
     */
    private static final String VOICE = TestPacks.voice("v", "\"villager\"", "male", "greeting");
    private final Path dir = TestGame.DIR.resolve("voicepacks");
    private final Path drop = TestGame.DIR.resolve("dropped");

    /**
     * Lists every file name either test can leave in the voicepacks folder, including the -2 names
     * the installer picks.
     */
    @AfterEach
    void close() throws Exception {
        for (String name : List.of("ins-a.voicepack", "ins-a-2.voicepack", "ins-b.voicepack", "ins-b-2.voicepack", "ins-d.voicepack")) {
            Files.deleteIfExists(dir.resolve(name));
        }
        Minecraft.getInstance().gui.setScreen(null);
        Voicepacks.reload();
    }

    @Test
    void replacesOlderVersionsAndTakesFreeNames() throws Exception {
        TestPacks.write(dir.resolve("ins-a.voicepack"), manifest("ins-a", "1.0.0", VOICE));
        byte[] b = Files.readAllBytes(TestPacks.write(dir.resolve("ins-b.voicepack"), manifest("ins-b", "1.0.0", VOICE)));
        TestPacks.write(dir.resolve("ins-d.voicepack"), manifest("ins-d", "1.0.0", VOICE));
        screen(":menu");
        // Reloading indexes the three installed 1.0.0 packs, so the drop below sees versions to
        // replace.
        screen(press(screen(":screen"), "", "Reload"));
        // A newer version under another name, a new pack whose name is taken, a newer version under the same name.
        Path a = TestPacks.write(drop.resolve("ins-a-2.voicepack"), manifest("ins-a", "2.0.0", VOICE));
        Path c = TestPacks.write(drop.resolve("ins-b.voicepack"), manifest("ins-c", "1.0.0", VOICE));
        Path d = TestPacks.write(drop.resolve("ins-d.voicepack"), manifest("ins-d", "2.0.0", VOICE));

        // All three files are confirmed on one screen; "(replaces 1.0.0)" appears only where an
        // installed pack has the same id.
        String confirm = screen(":drop " + a + " " + c + " " + d);
        assertTrue(confirm.contains("Pack ins-a 2.0.0: 1 voices, en (replaces 1.0.0)\n"
                + "       Pack ins-c 1.0.0: 1 voices, en\n       Pack ins-d 2.0.0: 1 voices, en (replaces 1.0.0)"), confirm);
        screen(press(confirm, "", "Yes"));

        // ins-a 2.0.0 keeps its dropped file name ins-a-2, so the old ins-a.voicepack has to be
        // removed rather than overwritten.
        assertFalse(Files.exists(dir.resolve("ins-a.voicepack")));
        assertEquals(-1, Files.mismatch(a, dir.resolve("ins-a-2.voicepack")));
        // ins-c's file name ins-b.voicepack already belongs to ins-b, so it is stored as ins-b-2
        // while ins-b stays byte for byte the same.
        assertEquals(-1, Files.mismatch(c, dir.resolve("ins-b-2.voicepack")));
        assertArrayEquals(b, Files.readAllBytes(dir.resolve("ins-b.voicepack")));
        assertEquals(-1, Files.mismatch(d, dir.resolve("ins-d.voicepack")));
        // Trash entries carry a 16-character prefix ending in "-" before the original name. Only
        // the removed ins-a file shows up; ins-d was replaced under its own name.
        try (var trash = Files.list(dir.resolve(".trash"))) {
            assertEquals(List.of("ins-a.voicepack"), trash.map(file -> file.getFileName().toString())
                    .filter(name -> name.contains("-ins-")).map(name -> name.substring(16)).toList());
        }
    }

    @Test
    void refusesWithReasonsAndConvertsAVersion1PackDroppedAlone() throws Exception {
        // An archive with a sound but no voicepack.json.
        Path broken = TestPacks.write(drop.resolve("broken.voicepack"), null, "sounds/x.ogg");
        Path text = Files.writeString(drop.resolve("notes.txt"), "notes");
        Path old = TestPacks.write(drop.resolve("old.zip"), null, "assets/talkingvillagers/sounds/voices/bob/all/greeting/hi1.ogg");
        screen(":menu");

        // One refused file blocks the whole drop: nothing is installed, and the version 1 pack is
        // named but not converted.
        String refused = screen(":drop " + broken + " " + text + " " + old);
        assertTrue(refused.contains("[screen] Not installed\n #0 text: broken.voicepack: The archive has no voicepack.json\n"
                + "       notes.txt: not a voicepack\n       old.zip: a version 1 pack, drop it alone to convert it"), refused);
        assertFalse(Files.exists(dir.resolve("broken.voicepack")));
        assertTrue(screen(press(refused, "", "Done")).contains("[screen] Voicepacks"));
        // Dropped alone, the same archive opens the conversion screen.
        assertTrue(screen(":drop " + old).contains("[screen] Convert Version 1 Pack"));
    }
}

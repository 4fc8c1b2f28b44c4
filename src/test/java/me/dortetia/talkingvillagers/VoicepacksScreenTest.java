/*
 * Walks the voicepacks screen through the screen console as a player would: from the mod list into
 * the screen, then searching, switching one pack off and on, deleting one, opening the folder and
 * going back. Three pack files are written first: one with an icon, one without, and one whose
 * manifest has only a format field. Each step presses a widget that TestGame.press finds in the
 * previous screen print, so every print feeds the next command.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.TestGame.press;
import static me.dortetia.talkingvillagers.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import me.dortetia.talkingvillagers.config.Configs;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The voicepacks screen, opened from the mod list as the player does. */
class VoicepacksScreenTest {

    @Test
    void listsSearchesTogglesAndDeletesPacks() throws Exception {
        Path dir = TestGame.DIR.resolve("voicepacks");
        Path withIcon = TestPacks.write(dir.resolve("scr-a.voicepack"),
                TestPacks.manifest("scr-a", "1.0.0", TestPacks.voice("v", "\"villager\"", "male", "greeting")));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "png", png);
        // The icon is added afterwards by opening the written zip as a file system and writing
        // icon.png into it.
        try (FileSystem zip = FileSystems.newFileSystem(withIcon)) {
            Files.write(zip.getPath("icon.png"), png.toByteArray());
        }
        TestPacks.write(dir.resolve("scr-b.voicepack"),
                TestPacks.manifest("scr-b", "1.0.0", TestPacks.voice("v", "\"witch\"", "female", "greeting")));
        // A manifest with only a format field and no sound files, which the list shows in red with
        // 5 errors.
        TestPacks.write(dir.resolve("scr-broken.voicepack"), "{\"format\": 2}");

        screen(":menu");
        // Presses the first widget labelled Reload after the Voicepacks line of the mods screen
        // and keeps the list it prints.
        String list = screen(press(screen(":screen"), "[screen] Voicepacks", "Reload"));
        assertTrue(list.contains("This is a beta version"), list);
        Matcher icon = Pattern.compile("\\[icon (talkingvillagers:pack_icon/\\w+)] Pack scr-a").matcher(list);
        assertTrue(icon.find(), list);
        // The icon's texture id is read from the print so the test can check it is registered now
        // and released after deletion.
        Identifier texture = Identifier.parse(icon.group(1));
        assertTrue(Minecraft.getInstance().getTextureManager().getTexture(texture) != null);
        assertTrue(list.contains("[icon minecraft:textures/misc/unknown_pack.png] Pack scr-b"), list);
        assertTrue(list.contains("scr-broken.voicepack (red)\n  |   5 errors: "), list);

        // Typing scr-b as search text filters the list down to that pack.
        String found = screen(":type 2 scr-b");
        assertTrue(found.contains("Pack scr-b") && !found.contains("Pack scr-a"), found);
        String off = screen(press(found, "Pack scr-b", "On"));
        // Switching a pack off adds its id to the server config's disabled packs and greys its
        // row.
        assertTrue(Configs.server().disabledPacks().contains("scr-b"));
        assertTrue(off.contains("Pack scr-b 1.0.0 (grey)"), off);
        screen(press(off, "Pack scr-b", "Off"));
        assertFalse(Configs.server().disabledPacks().contains("scr-b"));

        String confirm = screen(press(screen(":type 2 scr-a"), "Pack scr-a", "🗑"));
        assertTrue(confirm.contains("[screen] Delete Pack scr-a?"), confirm);
        // Empty text makes the search start at the top of the print, so the first Yes on the
        // confirm screen is pressed.
        String deleted = screen(press(confirm, "", "Yes"));
        assertFalse(deleted.contains("Pack scr-a"), deleted);
        assertFalse(Files.exists(withIcon));
        // Deletion moves the file into .trash under a name ending in -scr-a.voicepack instead of
        // erasing it.
        try (var trash = Files.list(dir.resolve(".trash"))) {
            assertTrue(trash.anyMatch(file -> file.getFileName().toString().endsWith("-scr-a.voicepack")));
        }
        assertNull(Minecraft.getInstance().getTextureManager().getTexture(texture));

        // Folder asks the host to open the voicepacks directory, which shows up as printed output.
        assertTrue(screen(press(deleted, "", "Folder")).contains("[host] open folder " + dir));
        Files.delete(dir.resolve("scr-b.voicepack"));
        Files.delete(dir.resolve("scr-broken.voicepack"));
        // With both remaining files deleted and scr still typed, a reload must list neither pack.
        String gone = screen(press(screen(":type 2 scr"), "", "Reload"));
        assertFalse(gone.contains("scr-b 1.0.0\n") || gone.contains("scr-broken"), gone);
        // Done leaves the voicepacks screen back to the mod list.
        assertTrue(screen(press(screen(":screen"), "", "Done")).contains("[screen] Mods"));
        screen(":close");
    }
}

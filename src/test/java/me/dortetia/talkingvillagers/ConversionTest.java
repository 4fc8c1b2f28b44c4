/*
 * Converts version 1 resource packs, whose sounds sit at voice/profession/event/file.ogg below the
 * voices folder, into voicepacks, once through the game's drop-and-convert screens and once
 * through Version1Converter directly. The screen test drops an archive, edits the settings by
 * widget number, converts, then follows the new pack down to one line and previews it. It also
 * checks that a language file that is not a JSON object ends on the failure screen. The direct
 * test checks how folder names map to voice ids, events, profession conditions, file names and
 * subtitles, and which files are skipped.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.TestGame.number;
import static me.dortetia.talkingvillagers.TestGame.press;
import static me.dortetia.talkingvillagers.TestGame.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.convert.Version1Converter;
import me.dortetia.talkingvillagers.core.io.DirectoryPackContents;
import me.dortetia.talkingvillagers.core.io.PackReader;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;

/** Version 1 resource packs (assets/talkingvillagers/sounds/voices/voice/profession/event/sound.ogg) become voicepacks. */
class ConversionTest {
    /**
     * Sound paths given to version1 are relative to this prefix, and skipped entries in the
     * converter's result are reported with it included.
     */
    private static final String VOICES = "assets/talkingvillagers/sounds/voices/";

    /** A version 1 resource pack with the given language file and sounds (paths below the voices folder). */
    private static Path version1(Path file, String lang, String... sounds) throws Exception {
        // A null manifest writes an archive with the sound entries only and no voicepack.json, so
        // it is not a voicepack but a version 1 pack.
        TestPacks.write(file, null, List.of(sounds).stream().map(VOICES::concat).toArray(String[]::new));
        // The language file is added through a zip file system; closing it writes the entries back
        // into the archive before the path is returned.
        try (FileSystem zip = FileSystems.newFileSystem(file)) {
            Files.createDirectories(zip.getPath("assets/talkingvillagers/lang"));
            Files.writeString(zip.getPath("assets/talkingvillagers/lang/en_us.json"), lang);
        }
        return file;
    }

    @Test
    void convertsADroppedVersion1PackIntoAWorkingVoicepack() throws Exception {
        // One voice, Greta, with two sound files gives "1 voices with 2 sound files" below. Its
        // subtitle key joins the voice name with the sound name minus its trailing digits
        // ("hello1" becomes "hello"), which is why line #0 reads "Hello there".
        Path old = version1(TestGame.DIR.resolve("dropped/oldpack.zip"), "{\"subtitles.talkingvillagers.Greta_hello\": \"Hello there\"}",
                "Greta/all/greeting/hello1.ogg", "Greta/cartograph/nope/no1.ogg");
        // "[1]" is valid JSON but an array, so conversion fails with "Not a JSON Object: [1]"
        // rather than a parse error.
        Path broken = version1(TestGame.DIR.resolve("dropped/brokenlang.zip"), "[1]", "Greta/all/greeting/hello1.ogg");
        try {
            screen(":menu");
            // Dropping a lone version 1 archive opens the conversion screen with the pack name
            // taken from the file name, "oldpack".
            String convert = screen(":drop " + old);
            assertTrue(convert.contains("box: Pack name = \"oldpack\""), convert);
            // number() finds the widget number of the field labelled "Pack name ="; the name "Conv
            // Test!" becomes the id conv-test, which the voicepack file name below is checked
            // against.
            screen(":type " + number(convert, "", "Pack name =") + " Conv Test!");
            screen(":type " + number(convert, "", "Language =") + " de");
            // After one press of the Gender button, the converted voice is listed as male.
            screen(":press " + number(convert, "", "Gender"));
            String done = screen(press(convert, "", "Convert\n"));
            assertTrue(done.contains("[screen] Conversion finished\n #0 text: Converted 1 voices with 2 sound files, skipped 0 files."), done);
            String list = screen(press(done, "", "Done"));
            assertTrue(list.contains("Conv Test! 2.0.0\n  |   de · 1 voices – Villager: 1 male"), list);
            assertTrue(Files.isRegularFile(TestGame.DIR.resolve("voicepacks/conv-test.voicepack")));

            // Details, then Greta's Lines, then the greeting event's lines: the same route the
            // details screen test walks.
            String events = screen(press(screen(press(list, "Conv Test!", "Details")), "Greta", "Lines"));
            String lines = screen(press(events, "greeting", "Lines ›"));
            // Preview sounds are addressed by the active pack's sha256 and the lowercased voice
            // id, so the expected path is built from the index after conversion.
            String hash = Voicepacks.index().active().get("conv-test").sha256();
            assertTrue(screen(press(lines, "#0 Hello there", "▶"))
                    .contains("[sound] talkingvillagers:sounds/voice/" + hash + "/greta/greeting/hello1.ogg"), lines);

            screen(":menu");
            String failed = screen(press(screen(":drop " + broken), "", "Convert\n"));
            assertTrue(failed.contains("[screen] Conversion failed\n #0 text: Not a JSON Object: [1]"), failed);
        } finally {
            Minecraft.getInstance().gui.setScreen(null);
            Files.deleteIfExists(TestGame.DIR.resolve("voicepacks/conv-test.voicepack"));
            Voicepacks.reload();
        }
    }

    @Test
    void mapsVoicesProfessionsEventsAndSubtitles() throws Exception {
        // Each entry is a text file beginning with "OggS". "Old Tom/all/level" maps to voice
        // old_tom and event level_up. "cartograph/nope/No1.OGG" becomes a cartographer-only "no"
        // line named cartographer-no1.ogg. "dance" is not a known event and "greta/extra.ogg"
        // lacks the event folder, so both are skipped. notes.txt shows up neither in the skipped
        // list nor among the converted files.
        Path root = Files.createTempDirectory("version1");
        for (String sound : List.of("Old Tom/all/level/yay2.ogg", "greta/cartograph/nope/No1.OGG", "greta/farmer/herodrop/gift.ogg",
                "greta/all/tradesuccess/thanks.ogg", "greta/all/dance/x.ogg", "greta/extra.ogg", "greta/all/greeting/notes.txt")) {
            Files.createDirectories(root.resolve(VOICES + sound).getParent());
            Files.writeString(root.resolve(VOICES + sound), "OggS " + sound);
        }
        // The greta_No subtitle is a single space, and the "no" line below ends up without a
        // subtitle.
        Files.writeString(Files.createDirectories(root.resolve("assets/talkingvillagers/lang")).resolve("en_us.json"),
                "{\"subtitles.talkingvillagers.Old Tom_yay\": \"Yay!\", \"subtitles.talkingvillagers.greta_No\": \" \"}");

        // Gender FEMALE from the settings is applied to every converted voice, and each voice is
        // for villagers only.
        Version1Converter.Result result = Version1Converter.convertResourcePack(new DirectoryPackContents(root),
                new Version1Converter.Settings("old", "Old", "2.0.0", "de", Gender.FEMALE, List.of("Me")));

        assertEquals(Set.of(VOICES + "greta/all/dance/x.ogg", VOICES + "greta/extra.ogg"), Set.copyOf(result.skipped()));
        assertEquals(Set.of("sounds/old_tom/level_up/yay2.ogg", "sounds/greta/no/cartographer-no1.ogg",
                "sounds/greta/hero_gift/farmer-gift.ogg", "sounds/greta/trade_success/thanks.ogg"), result.files().keySet());
        List<Voice> voices = result.pack().voices();
        assertEquals(List.of("old_tom", "greta"), voices.stream().map(Voice::id).toList());
        // The names keep "Old Tom" as written, and the folder greta becomes the name "Greta".
        assertEquals(List.of("Old Tom", "Greta"), voices.stream().map(Voice::name).toList());
        assertTrue(voices.stream().allMatch(voice -> voice.gender() == Gender.FEMALE && voice.entities().equals(Set.of(EntityKind.VILLAGER))));
        // "yay2" loses its digit to match the subtitle key Old Tom_yay, giving "Yay!".
        assertEquals(List.of(new VoiceLine("sounds/old_tom/level_up/yay2.ogg", Optional.of("Yay!"), Optional.empty(), LineConditions.NONE)),
                voices.get(0).lines(EventCatalog.LEVEL_UP));
        assertEquals(List.of(new VoiceLine("sounds/greta/no/cartographer-no1.ogg", Optional.empty(), Optional.empty(),
                new LineConditions(Set.of("cartographer"), Optional.empty()))), voices.get(1).lines(EventCatalog.NO));

        Path written = root.resolve("old.voicepack");
        // Writing with an empty map and reading the file back checks that the converted pack
        // passes the reader's rules.
        Version1Converter.write(result, Map.of(), written);
        assertTrue(PackReader.read(written).isUsable(), PackReader.read(written).problems().toString());
    }
}

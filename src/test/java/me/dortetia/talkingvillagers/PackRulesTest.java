/*
 * Checks the rules packs are read, checked and indexed by, without the game. ManifestCodec.parse
 * reports every problem as a code and a JSON path, and keeps the pack when there are only
 * warnings. PackReader.read adds archive problems such as a missing manifest or missing sound
 * files, and hashes the file. PackIndex.build picks one active version per id among enabled
 * installed packs, while every pack stays reachable by hash.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.ManifestCodec;
import me.dortetia.talkingvillagers.core.io.PackReader;
import me.dortetia.talkingvillagers.core.io.Problem;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.pack.PackIndex;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules packs are read, checked and indexed by. */
class PackRulesTest {

    /**
     * JUnit gives each test a fresh temporary folder.
     */
    @TempDir
    Path dir;

    @Test
    void manifestReportsEveryProblemAndKeepsPacksWithWarningsOnly() {
        // A "colour" property is slipped in before "format". "sing" is not a known event, and
        // "wizard" is not a known profession while "Minecraft:Farmer" is accepted. All three are
        // warnings, so the pack is still built with its greeting line.
        ManifestCodec.Result warned = ManifestCodec.parse(TestPacks.manifest("w", "1.0", "{\"id\": \"v\", \"name\": \"V\","
                + " \"entities\": [\"villager\"], \"gender\": \"male\", \"lines\": {\"sing\": [], \"greeting\": [{\"file\":"
                + " \"sounds/a.ogg\", \"conditions\": {\"professions\": [\"Minecraft:Farmer\", \"wizard\"]}}]}}")
                .replace("\"format\"", "\"colour\": 1, \"format\""));
        assertEquals(List.of("UNKNOWN_PROPERTY colour", "UNKNOWN_EVENT voices[0].lines.sing",
                "UNKNOWN_PROFESSION voices[0].lines.greeting[0].conditions.professions[1]"), codes(warned.problems()));
        assertTrue(warned.pack().orElseThrow().voices().getFirst().hasLines(EventCatalog.GREETING));

        // Problems are listed in manifest order. Id "Bad Id", weight 0, a path climbing out with
        // "..", entity "dragon", and a second voice with id v each give an error, and any error
        // leaves no pack.
        ManifestCodec.Result failed = ManifestCodec.parse(TestPacks.manifest("Bad Id", "1.0",
                "{\"id\": \"v\", \"name\": \"V\", \"entities\": [\"villager\"], \"gender\": \"male\", \"weight\": 0,"
                        + " \"lines\": {\"greeting\": [{\"file\": \"sounds/../x.ogg\"}]}}",
                TestPacks.voice("d", "\"dragon\"", "male"), TestPacks.voice("v", "\"witch\"", "female")));
        assertFalse(failed.pack().isPresent());
        assertEquals(List.of("INVALID_VALUE id", "INVALID_VALUE voices[0].weight", "INVALID_FILE_PATH voices[0].lines.greeting[0].file",
                "UNKNOWN_ENTITY voices[1].entities[0]", "DUPLICATE_VOICE_ID voices[2].id"), codes(failed.problems()));

        // The path is empty for problems about the whole document, so codes() shows a trailing
        // space.
        assertEquals(List.of("INVALID_JSON "), codes(ManifestCodec.parse("{\"format\": 2,").problems()));
        // An unsupported format stops checking: the bad id in the same document is not reported.
        assertEquals(List.of("UNSUPPORTED_FORMAT format"), codes(ManifestCodec.parse("{\"format\": 3, \"id\": \"Bad Id\"}").problems()));
    }

    @Test
    void readerReportsMissingManifestsAndFiles() throws Exception {
        // No manifest is a problem, yet the icon is still detected.
        LoadedPack noManifest = PackReader.read(TestPacks.write(dir.resolve("b.voicepack"), null, "icon.png"));
        assertEquals(List.of("MISSING_MANIFEST "), codes(noManifest.problems()));
        assertTrue(noManifest.hasIcon());

        String manifest = TestPacks.manifest("p", "1.0", TestPacks.voice("v", "\"villager\"", "male", "greeting", "hurt"));
        // The manifest lists greeting and hurt lines, but only the greeting file is in the
        // archive, so the hurt file is reported and the pack is not usable.
        LoadedPack missing = PackReader.read(TestPacks.write(dir.resolve("c.voicepack"), manifest, "sounds/v/greeting.ogg"));
        assertEquals(List.of("voices[0].lines.hurt[0].file: File 'sounds/v/hurt.ogg' is missing from the archive"),
                missing.problems().stream().map(Problem::toString).toList());
        assertFalse(missing.isUsable());

        LoadedPack whole = PackReader.read(TestPacks.write(dir.resolve("d.voicepack"), manifest));
        assertTrue(whole.isUsable() && whole.problems().isEmpty() && !whole.hasIcon());
        // The pack's hash is the SHA-256 of the archive file's bytes, in lowercase hex.
        assertEquals(sha256(whole.source()), whole.sha256());
    }

    @Test
    void indexActivatesTheNewestEnabledVersionOfEachId() throws Exception {
        // "1.10" beats its own pre-release "1.10.0-rc.1", and b is disabled by the predicate. The
        // cached pack c, passed in the second list, is not activated.
        LoadedPack newest = pack("a-1.10", "a", "1.10");
        LoadedPack candidate = pack("a-0", "a", "1.10.0-rc.1");
        LoadedPack disabled = pack("b", "b", "1.0");
        LoadedPack cached = pack("c", "c", "1.0");
        PackIndex index = PackIndex.build(List.of(newest, candidate, disabled), List.of(cached), id -> !id.equals("b"));

        assertEquals(Set.of("a"), index.active().keySet());
        assertSame(newest, index.active().get("a"));
        assertTrue(index.voice(new VoiceRef("a", "v")).isPresent());
        assertTrue(index.voice(new VoiceRef("b", "v")).isEmpty() && index.voice(new VoiceRef("c", "v")).isEmpty());
        // Disabled and cached packs can still be served by their hash.
        assertSame(disabled, index.byHash(disabled.sha256()).orElseThrow());
        assertSame(cached, index.byHash(cached.sha256()).orElseThrow());
    }

    private LoadedPack pack(String file, String id, String version) throws Exception {
        return PackReader.read(TestPacks.write(dir.resolve(file + ".voicepack"),
                TestPacks.manifest(id, version, TestPacks.voice("v", "\"villager\"", "male", "greeting"))));
    }

    /**
     * Joins code and path with one space, so a problem with an empty path ends in a space.
     */
    private static List<String> codes(List<Problem> problems) {
        return problems.stream().map(problem -> problem.code() + " " + problem.path()).toList();
    }

    private static String sha256(Path file) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file)));
    }
}

/*
 * Converts an older voice-pack layout into the current VoicePack model. Sound files under a voices
 * root, laid out as voice/profession/event/sound.ogg, become voice lines, and their subtitles come
 * from a lang JSON keyed by folder and sound name. isVersion1 detects the layout, convert scans
 * the files once to build a Result holding the new pack, the renamed sound bytes and the skipped
 * paths, and write zips the manifest together with those bytes. Nothing reaches disk until write
 * is called.
 */
package me.dortetia.talkingvillagers.core.convert;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.Professions;
import me.dortetia.talkingvillagers.core.io.ManifestCodec;
import me.dortetia.talkingvillagers.core.io.PackContents;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.PitchRange;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.pack.PackRepository;
import me.dortetia.talkingvillagers.core.util.SafeFiles;

public final class Version1Converter {

    private Version1Converter() {}

    public static final String RESOURCE_PACK_VOICES = "assets/talkingvillagers/sounds/voices/";

    public static final String RESOURCE_PACK_LANG = "assets/talkingvillagers/lang/en_us.json";

    /**
     * Old event folder names mapped to catalog ids; any other folder name passes through unchanged
     * and must itself be a catalog id, or its files are skipped.
     */
    private static final Map<String, String> EVENTS = Map.of(
            "herodrop", EventCatalog.HERO_GIFT.id(),
            "level", EventCatalog.LEVEL_UP.id(),
            "nope", EventCatalog.NO.id(),
            "tradesuccess", EventCatalog.TRADE_SUCCESS.id());

    private static final Map<String, String> PROFESSIONS = Map.of("cartograph", "cartographer");

    /**
     * A profession folder with this name adds no profession condition and no file-name prefix.
     */
    private static final String ALL_PROFESSIONS = "all";

    private static final int MAX_LANG_BYTES = 1024 * 1024;

    /**
     * Limit on the summed size of all converted sound files, checked after each read, so
     * conversion stops with an IOException before anything is written.
     */
    public static final long MAX_TOTAL_BYTES = 200L * 1024 * 1024;

    public record Settings(String packId, String name, String version, String language,
                           Gender gender, List<String> authors) {}

    public record Result(VoicePack pack, Map<String, byte[]> files, List<String> skipped) {}

    /**
     * True once any .ogg sits under the resource-pack voices root; the extension is matched
     * case-insensitively but the prefix is not.
     */
    public static boolean isVersion1(final PackContents contents) {
        return contents.files().stream().anyMatch(path ->
                path.startsWith(RESOURCE_PACK_VOICES) && path.toLowerCase(Locale.ROOT).endsWith(".ogg"));
    }

    public static Result convertResourcePack(final PackContents contents,
                                             final Settings settings) throws IOException {
        return convert(contents, RESOURCE_PACK_VOICES, RESOURCE_PACK_LANG, settings);
    }

    public static Result convert(final PackContents contents, final String voicesRoot,
                                 final String langFile, final Settings settings) throws IOException {
        // A missing lang file gives an empty object, so every line then has no subtitle text.
        final JsonObject lang = contents.exists(langFile) ? readJson(contents, langFile) : new JsonObject();
        // TreeMap sorts voices by folder name, so voice order in the pack does not depend on the
        // order the files are listed in.
        final Map<String, Map<String, List<VoiceLine>>> linesByVoice = new TreeMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final List<String> skipped = new ArrayList<>();
        long total = 0;

        for (final String path : contents.files()) {
            if (!path.startsWith(voicesRoot) || !path.toLowerCase(Locale.ROOT).endsWith(".ogg")) continue;
            // Expected layout: <voice>/<profession>/<event>/<sound>.ogg
            final String[] parts = path.substring(voicesRoot.length()).split("/");
            if (parts.length != 4) {
                skipped.add(path);
                continue;
            }
            final String voiceFolder = parts[0];
            final String profession = PROFESSIONS.getOrDefault(parts[1], parts[1]);
            final String event = EVENTS.getOrDefault(parts[2], parts[2]);
            if (EventCatalog.byId(event).isEmpty()) {
                skipped.add(path);
                continue;
            }
            final String voiceId = sanitize(voiceFolder);
            // Drops the last four characters, the ".ogg" already matched above in any letter case.
            final String sound = parts[3].substring(0, parts[3].length() - 4);
            final String prefix = profession.equals(ALL_PROFESSIONS) ? "" : sanitize(profession) + "-";
            // E.g. folder "Anna B", profession "farmer", event "level" and sound "Hello2" give
            // "sounds/anna_b/level_up/farmer-hello2.ogg".
            final String target = "sounds/" + voiceId + "/" + event + "/" + prefix + sanitize(sound) + ".ogg";

            final byte[] data;
            try (InputStream in = contents.open(path)) {
                data = SafeFiles.readAtMost(in, PackRepository.MAX_FILE_BYTES, path);
            }
            total += data.length;
            // The running total counts bytes already read, so the file that crosses the limit is
            // read in full before the exception.
            if (total > MAX_TOTAL_BYTES) throw new IOException("The pack is larger than 200 MiB");
            files.put(target, data);

            // Numbered variants of a sound share one subtitle key
            final String subtitleKey = "subtitles.talkingvillagers."
                    + voiceFolder + "_" + sound.replaceAll("\\d+$", "");
            // A blank subtitle counts as no text.
            final Optional<String> text = lang.has(subtitleKey) && !lang.get(subtitleKey).getAsString().isBlank()
                    ? Optional.of(lang.get(subtitleKey).getAsString()) : Optional.empty();
            final LineConditions conditions = profession.equals(ALL_PROFESSIONS)
                    ? LineConditions.NONE
                    : new LineConditions(Set.of(Professions.normalize(profession)), Optional.empty());
            // Grouped by raw folder name, then event; each event's lines keep the order the files
            // were listed in.
            linesByVoice.computeIfAbsent(voiceFolder, v -> new LinkedHashMap<>())
                    .computeIfAbsent(event, e -> new ArrayList<>())
                    .add(new VoiceLine(target, text, Optional.empty(), conditions));
        }

        final List<Voice> voices = new ArrayList<>();
        final Set<String> ids = new LinkedHashSet<>();
        for (final var entry : linesByVoice.entrySet()) {
            // E.g. folders "Anna" and "anna" are separate TreeMap keys but both sanitize to
            // "anna".
            final String id = sanitize(entry.getKey());
            // Folders that differ only in case or punctuation would share this id and its sound files.
            if (!ids.add(id)) throw new IOException("Two voice folders both become the voice " + id);
            // The display name is the raw folder name with its first letter uppercased, and gender
            // comes from the settings; every converted voice applies only to villagers.
            voices.add(new Voice(id, capitalize(entry.getKey()), Set.of(EntityKind.VILLAGER),
                    settings.gender(), false, Optional.empty(), PitchRange.DEFAULT, 1,
                    entry.getValue(), List.of(entry.getKey())));
        }
        final VoicePack pack = new VoicePack(VoicePack.FORMAT, settings.packId(),
                settings.name(), settings.version(), Optional.of("Converted from version 1"),
                settings.authors(), settings.language(), voices);
        return new Result(pack, files, skipped);
    }

    public static void write(final Result result, final Map<String, byte[]> extraFiles,
                             final Path target) throws IOException {
        // toAbsolutePath gives a bare file name like "out.zip" a parent, so getParent is not null
        // here.
        Files.createDirectories(target.toAbsolutePath().getParent());
        SafeFiles.writeAtomically(target, temp -> writeZip(result, extraFiles, temp));
    }

    private static void writeZip(final Result result, final Map<String, byte[]> extraFiles,
                                 final Path target) throws IOException {
        try (OutputStream out = Files.newOutputStream(target);
             ZipOutputStream zip = new ZipOutputStream(out)) {
            // The manifest is always the first zip entry.
            zip.putNextEntry(new ZipEntry(VoicePack.MANIFEST));
            zip.write(ManifestCodec.write(result.pack()).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            final Map<String, byte[]> all = new LinkedHashMap<>(result.files());
            // Merging in a map lets an extra file replace a converted file with the same name,
            // since ZipOutputStream rejects duplicate entry names.
            all.putAll(extraFiles);
            for (final var file : all.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
    }

    private static JsonObject readJson(final PackContents contents, final String path) throws IOException {
        try (InputStream in = contents.open(path)) {
            // A lang file whose top-level JSON is not an object makes getAsJsonObject throw.
            return JsonParser.parseString(new String(
                    SafeFiles.readAtMost(in, MAX_LANG_BYTES, path), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        }
    }

    /**
     * Lowercases, turns each run of other characters into one underscore and trims edge
     * underscores: "  Mr. Bob!" becomes "_mr_bob_", then "mr_bob". A name left empty becomes
     * "voice".
     */
    static String sanitize(final String name) {
        final String clean = name.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_-]+", "_")
                .replaceAll("^_+|_+$", "");
        return clean.isEmpty() ? "voice" : clean;
    }

    /**
     * Uppercases only the first character and leaves the rest as it is; an empty name is returned
     * unchanged.
     */
    private static String capitalize(final String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }
}

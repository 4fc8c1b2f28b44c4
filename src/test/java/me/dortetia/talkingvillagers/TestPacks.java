package me.dortetia.talkingvillagers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes .voicepack files for the tests: a manifest and, for each line it names, a sound file whose
 * bytes are an Ogg page marker and the file's path.
 */
final class TestPacks {

    private TestPacks() {}

    /** A format 2 manifest in English with the given voices. */
    static String manifest(String id, String version, String... voices) {
        return "{\"format\": 2, \"id\": \"" + id + "\", \"name\": \"Pack " + id + "\", \"version\": \"" + version
                + "\", \"authors\": [\"Tester\"], \"language\": \"en\", \"voices\": [" + String.join(", ", voices) + "]}";
    }

    /** A voice with one line for each event: sounds/<id>/<event>.ogg, its text "<id> <event>". */
    static String voice(String id, String entities, String gender, String... events) {
        List<String> lines = new ArrayList<>();
        for (String event : events) {
            lines.add("\"" + event + "\": [{\"file\": \"sounds/" + id + "/" + event + ".ogg\", \"text\": \""
                    + id + " " + event + "\"}]");
        }
        return "{\"id\": \"" + id + "\", \"name\": \"Voice " + id + "\", \"entities\": [" + entities
                + "], \"gender\": \"" + gender + "\", \"lines\": {" + String.join(", ", lines) + "}}";
    }

    /** Writes the pack with every sound file its manifest names. */
    static Path write(Path file, String manifest) throws IOException {
        Matcher files = Pattern.compile("\"file\": \"([^\"]+)\"").matcher(manifest);
        List<String> sounds = new ArrayList<>();
        while (files.find()) {
            sounds.add(files.group(1));
        }
        return write(file, manifest, sounds.toArray(String[]::new));
    }

    /** Writes a zip holding the manifest (when not null) and the given sound files. */
    static Path write(Path file, String manifest, String... sounds) throws IOException {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            if (manifest != null) {
                zip.putNextEntry(new ZipEntry("voicepack.json"));
                zip.write(manifest.getBytes(StandardCharsets.UTF_8));
            }
            for (String sound : sounds) {
                zip.putNextEntry(new ZipEntry(sound));
                zip.write(("OggS " + sound).getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }
}

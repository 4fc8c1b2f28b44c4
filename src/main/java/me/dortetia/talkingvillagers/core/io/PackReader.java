package me.dortetia.talkingvillagers.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.util.SafeFiles;

/**
 * Reads {@code .voicepack} archives: the file's hash, the manifest and the files it names.
 * Everything that goes wrong is returned as a problem, never thrown.
 */
public final class PackReader {

    /** 1024 * 1024 = 1,048,576 bytes, far above any real manifest. */
    private static final int MAX_MANIFEST_BYTES = 1024 * 1024;

    private PackReader() {}

    /**
     * The pack is only present when no error-level problem was found, neither by
     * {@link ManifestCodec} nor here. The hash is empty when the file cannot be read at all.
     */
    public static LoadedPack read(Path file) {
        List<Problem> problems = new ArrayList<>();
        String sha256;
        try {
            sha256 = sha256(file);
        } catch (IOException e) {
            problems.add(new Problem(ProblemCode.UNREADABLE_ARCHIVE, "", "Cannot read the file: " + e.getMessage()));
            return new LoadedPack(file, "", Optional.empty(), problems, false);
        }
        try (ZipPackContents contents = new ZipPackContents(file)) {
            boolean hasIcon = contents.exists(VoicePack.ICON);
            if (!contents.exists(VoicePack.MANIFEST)) {
                problems.add(new Problem(ProblemCode.MISSING_MANIFEST, "",
                        "The archive has no " + VoicePack.MANIFEST));
                return new LoadedPack(file, sha256, Optional.empty(), problems, hasIcon);
            }
            String json;
            try (InputStream in = contents.open(VoicePack.MANIFEST)) {
                json = new String(SafeFiles.readAtMost(in, MAX_MANIFEST_BYTES, VoicePack.MANIFEST),
                        StandardCharsets.UTF_8);
            }
            ManifestCodec.Result result = ManifestCodec.parse(json);
            problems.addAll(result.problems());
            // Files are only checked for a pack that parsed, since a rejected manifest gives no
            // reliable list of lines.
            result.pack().ifPresent(pack -> missingFiles(pack, contents, problems));
            boolean failed = problems.stream().anyMatch(Problem::isError);
            return new LoadedPack(file, sha256, failed ? Optional.empty() : result.pack(), problems, hasIcon);
        } catch (IOException e) {
            // Also reached for a manifest above the size limit. The hash is kept, so a download
            // can still be matched against it.
            problems.add(new Problem(ProblemCode.UNREADABLE_ARCHIVE, "",
                    "Not a readable voicepack archive: " + e.getMessage()));
            return new LoadedPack(file, sha256, Optional.empty(), problems, false);
        }
    }

    /**
     * Each line whose file the archive lacks is reported at the line's own path, so a file used
     * by two lines is reported twice.
     */
    private static void missingFiles(VoicePack pack, PackContents contents, List<Problem> problems) {
        for (int i = 0; i < pack.voices().size(); i++) {
            Voice voice = pack.voices().get(i);
            // A parsed pack has dropped no voice or line without an error, so these indexes match
            // the manifest's. Events go in catalog order, because the voice's map has none.
            for (var event : EventCatalog.all()) {
                List<VoiceLine> lines = voice.lines(event);
                for (int j = 0; j < lines.size(); j++) {
                    String file = lines.get(j).file();
                    if (!contents.exists(file)) {
                        problems.add(new Problem(ProblemCode.MISSING_FILE,
                                "voices[" + i + "].lines." + event.id() + "[" + j + "].file",
                                "File '" + file + "' is missing from the archive"));
                    }
                }
            }
        }
    }

    /** Lowercase hex of the whole file's SHA-256, 64 characters. */
    private static String sha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256.
            throw new IllegalStateException(e);
        }
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}

package me.dortetia.talkingvillagers.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * File operations that never leave a half-written file under the final name, and reads with a
 * size limit.
 */
public final class SafeFiles {

    private SafeFiles() {}

    /** Writes the content of a file to the temporary path it is given. */
    @FunctionalInterface
    public interface Writer {
        void write(Path temp) throws IOException;
    }

    /**
     * The path itself if nothing exists there, otherwise the first free name with a number before
     * the extension. For example, "pack.voicepack" becomes "pack-2.voicepack", then
     * "pack-3.voicepack".
     */
    public static Path freeName(Path target) {
        if (!Files.exists(target)) return target;
        String name = target.getFileName().toString();
        // A leading dot marks a hidden name, not an extension, so ".trash" becomes ".trash-2".
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        for (int i = 2; ; i++) {
            Path candidate = target.resolveSibling(base + "-" + i + extension);
            if (!Files.exists(candidate)) return candidate;
        }
    }

    /**
     * The writer fills a temporary file beside the target, which then replaces the target in one
     * move. If writing fails, the temporary file is deleted and the target stays as it was.
     */
    public static void writeAtomically(Path target, Writer writer) throws IOException {
        // toAbsolutePath keeps getParent from returning null for a bare file name. The ".tmp"
        // suffix keeps the half-written file out of pack scans, which only read ".voicepack".
        Path temp = Files.createTempFile(target.toAbsolutePath().getParent(),
                "." + target.getFileName(), ".tmp");
        try {
            writer.write(temp);
            move(temp, target);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(temp);
            throw e;
        }
    }

    /** Copies through a temporary file, so the target is either the old file or the full copy. */
    public static void copyAtomically(Path source, Path target) throws IOException {
        writeAtomically(target, temp -> Files.copy(source, temp, StandardCopyOption.REPLACE_EXISTING));
    }

    /**
     * Moves in one step where the file system can, replacing an existing target. Otherwise it
     * falls back to a plain move.
     */
    public static void move(Path source, Path target) throws IOException {
        try {
            Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Reads the whole stream, failing once it holds more than {@code maxBytes}. The name only
     * appears in the error message. For example, a limit of 10 reads a 10-byte stream and fails on
     * an 11-byte one.
     */
    public static byte[] readAtMost(InputStream in, int maxBytes, String name) throws IOException {
        byte[] data = in.readNBytes(maxBytes);
        // One more byte after the limit means the stream is too long; the rest is never read.
        if (in.read() != -1) {
            throw new IOException(name + " is larger than " + maxBytes + " bytes");
        }
        return data;
    }
}

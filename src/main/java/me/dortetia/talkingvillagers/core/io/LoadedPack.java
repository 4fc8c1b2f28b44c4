/*
 * Holds the result of reading one pack: the pack is present only if it could be built, and the
 * problems found are split into errors and warnings by Problem.isError.
 */
package me.dortetia.talkingvillagers.core.io;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import me.dortetia.talkingvillagers.core.model.VoicePack;

/** One pack read from a source, with the problems found in it. */
public record LoadedPack(
        Path source,
        String sha256,
        Optional<VoicePack> pack,
        List<Problem> problems,
        boolean hasIcon) {

    /**
     * Matches exactly 64 lowercase hex digits, so an uppercase digest fails.
     */
    private static final Pattern SHA256 = Pattern.compile("^[0-9a-f]{64}$");

    public LoadedPack {
        // Copies the list so it cannot change later; a null list or element throws.
        problems = List.copyOf(problems);
    }

    public static boolean isSha256(String value) {
        return SHA256.matcher(value).matches();
    }

    public boolean isUsable() {
        return pack.isPresent();
    }

    public List<Problem> errors() {
        return problems.stream().filter(Problem::isError).toList();
    }

    public List<Problem> warnings() {
        return problems.stream().filter(p -> !p.isError()).toList();
    }
}

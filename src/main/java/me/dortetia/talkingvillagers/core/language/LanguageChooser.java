package me.dortetia.talkingvillagers.core.language;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;

/**
 * Picks languages: the candidate set of a server, random choices, inheritance among parents, and
 * preferred languages.
 */
public final class LanguageChooser {
    private LanguageChooser() {}

    /**
     * Languages villagers can speak on this server: all languages from the given
     * non-child voices, intersected with the allowed list if one exists.
     */
    public static List<String> candidates(Collection<ResolvedVoice> voices, List<String> allowed) {
        // TreeSet removes duplicates and sorts, so the same voices always give the same list.
        // Index-based picks then repeat for a seeded generator.
        TreeSet<String> languages = new TreeSet<>(); // sorted, deterministic
        for (var voice : voices) {
            // Child voices never contribute a language.
            if (voice.voice().child()) continue;
            // An empty allowed list means no restriction. Otherwise matching is by primary
            // language, so "en" admits "en-US".
            if (allowed.isEmpty()
                    || allowed.stream().anyMatch(tag -> Languages.matches(voice.language(), tag))) {
                languages.add(voice.language());
            }
        }
        return List.copyOf(languages);
    }

    public static Optional<String> random(List<String> candidates, RandomGenerator random) {
        return candidates.isEmpty()
                ? Optional.empty()
                : Optional.of(candidates.get(random.nextInt(candidates.size())));
    }

    /** Random language different from {@code avoid}, otherwise anything. */
    public static Optional<String> randomExcept(
            List<String> candidates, String avoid, RandomGenerator random) {
        List<String> others =
                candidates.stream().filter(language -> !Languages.matches(language, avoid)).toList();
        // Falls back to all candidates when every one matches avoid, so a single-language server
        // still gets a language. The result is empty only for empty candidates.
        return random(others.isEmpty() ? candidates : others, random);
    }

    /** Inherit from two parents: both present → random parent, one → it. */
    public static Optional<String> inherit(
            Optional<String> parent, Optional<String> otherParent, RandomGenerator random) {
        if (parent.isPresent() && otherParent.isPresent()) {
            // Each parent wins with even odds.
            return random.nextBoolean() ? parent : otherParent;
        }
        return parent.or(() -> otherParent);
    }

    /**
     * First of the preferred languages that is among the candidates; if none matches,
     * empty.
     */
    public static Optional<String> preferred(List<String> candidates, List<String> preferred) {
        // The order of preferred decides: the first wanted tag with any match wins, then the first
        // matching candidate.
        for (String wanted : preferred) {
            for (String candidate : candidates) {
                if (Languages.matches(candidate, wanted)) return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}

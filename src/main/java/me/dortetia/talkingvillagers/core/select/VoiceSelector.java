package me.dortetia.talkingvillagers.core.select;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.util.WeightedRandom;

public final class VoiceSelector {

    private VoiceSelector() {
    }

    /**
     * Pick a voice fitting the criteria. Relaxation order, never dropping a dimension
     * quietly:
     *   1. own age, exact language and gender
     *   2. own age, any language, exact gender          (language relaxed, unless strict)
     *   3. own age, exact language, any gender          (gender relaxed)
     *   4. own age, any language, any gender            (both relaxed, unless strict)
     *   5. baby with the pitch-up fallback only: adult age, same cascade, with the pitch
     *      raised ({@code Selection.adultForChild}) — taken only when no baby voice fits at all
     */
    public static Optional<Selection> select(VoiceCriteria criteria, Collection<ResolvedVoice> pool,
                                             RandomGenerator random) {
        // The whole own-age cascade runs first. The adult fallback is reached only when it returns
        // nothing, the villager is a baby, and the policy is PITCH_UP_ADULT.
        Optional<Selection> selection = selectAge(criteria, criteria.child(), pool, random);
        if (selection.isEmpty() && criteria.child()
                && criteria.childFallback() == VoiceCriteria.ChildFallback.PITCH_UP_ADULT) {
            // The relaxation flags come from the adult cascade, so an adult fallback can also
            // report language or gender relaxed.
            selection = selectAge(criteria, false, pool, random).map(found -> new Selection(
                    found.voice(), found.languageRelaxed(), found.genderRelaxed(), true));
        }
        return selection;
    }

    private static Optional<Selection> selectAge(VoiceCriteria criteria, boolean child,
                                                 Collection<ResolvedVoice> pool, RandomGenerator random) {
        // Entity kind and age are hard filters and are never relaxed.
        List<ResolvedVoice> candidates = pool.stream()
                .filter(voice -> voice.voice().entities().contains(criteria.kind()))
                .filter(voice -> voice.voice().child() == child)
                .toList();

        Optional<ResolvedVoice> found = pick(criteria, candidates, true, true, random);
        if (found.isPresent()) {
            return found.map(voice -> new Selection(voice, false, false, false));
        }
        // Strict language skips stages 2 and 4. A strict result can report gender relaxed but
        // never language relaxed.
        if (!criteria.strictLanguage()) {
            found = pick(criteria, candidates, false, true, random);
            if (found.isPresent()) {
                return found.map(voice -> new Selection(voice, true, false, false));
            }
        }
        found = pick(criteria, candidates, true, false, random);
        if (found.isPresent()) {
            return found.map(voice -> new Selection(voice, false, true, false));
        }
        if (!criteria.strictLanguage()) {
            found = pick(criteria, candidates, false, false, random);
            if (found.isPresent()) {
                return found.map(voice -> new Selection(voice, true, true, false));
            }
        }
        return Optional.empty();
    }

    private static Optional<ResolvedVoice> pick(VoiceCriteria criteria, List<ResolvedVoice> candidates,
                                                boolean matchLanguage, boolean matchGender, RandomGenerator random) {
        // An absent language or gender preference passes every voice. Without preferences, stage 1
        // already sees the full candidate list.
        List<ResolvedVoice> matching = candidates.stream()
                .filter(voice -> !matchLanguage
                        || criteria.language().map(wanted -> Languages.matches(voice.language(), wanted)).orElse(true))
                .filter(voice -> !matchGender
                        || criteria.gender().map(wanted -> voice.voice().gender().fits(wanted)).orElse(true))
                .toList();
        if (matching.isEmpty()) {
            return Optional.empty();
        }
        // An avoided voice is only picked when nothing else fits: strip it unless that empties the list
        List<ResolvedVoice> preferred = matching.stream()
                .filter(voice -> !criteria.avoid().contains(voice.ref()))
                .toList();
        if (preferred.isEmpty()) {
            preferred = matching;
        }
        // Among what remains, keep only the least-used voices
        if (!criteria.usage().isEmpty()) {
            // preferred is non-empty here, so orElse is never taken. Voices missing from the map
            // count as 0. Example: usage {a=2, b=1} with c unlisted keeps only c.
            int leastUsed = preferred.stream().mapToInt(voice -> usage(criteria, voice)).min().orElse(0);
            preferred = preferred.stream().filter(voice -> usage(criteria, voice) == leastUsed).toList();
        }
        // preferred is never empty here, so this always returns a voice.
        return WeightedRandom.pick(preferred, voice -> voice.voice().weight(), random);
    }

    private static int usage(VoiceCriteria criteria, ResolvedVoice voice) {
        return criteria.usage().getOrDefault(voice.ref(), 0);
    }
}

package me.dortetia.talkingvillagers.core.select;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.VoiceRef;

/**
 * What the villager needs from a voice. Language and gender are preferences that the
 * selector may relax; every relaxation is reported back in the {@link Selection}.
 *
 * {@code avoid} lists voices not to pick, used only when no other voice fits. {@code usage}
 * counts how often each voice is in use, so among equally-fitting voices the least-used one
 * is picked.
 */
public record VoiceCriteria(
        EntityKind kind,
        boolean child,
        Optional<Gender> gender,
        Optional<String> language,
        boolean strictLanguage,
        ChildFallback childFallback,
        Set<VoiceRef> avoid,
        Map<VoiceRef, Integer> usage) {

    /**
     * Only consulted when child is true.
     */
    public enum ChildFallback {
        /** A baby with no baby-compatible voice stays vanilla. */
        VANILLA,
        /** A baby with no baby voice may speak as an adult, pitch raised to match the body. */
        PITCH_UP_ADULT
    }

    /**
     * Defensive copies keep the record immutable. Set.copyOf and Map.copyOf throw
     * NullPointerException on a null collection, element, key or value.
     */
    public VoiceCriteria {
        avoid = Set.copyOf(avoid);
        usage = Map.copyOf(usage);
    }

    /**
     * Defaults: no gender or language preference, language not strict, babies stay vanilla,
     * nothing avoided, no usage counts.
     */
    public static VoiceCriteria of(EntityKind kind, boolean child) {
        return new VoiceCriteria(kind, child, Optional.empty(), Optional.empty(), false,
                ChildFallback.VANILLA, Set.of(), Map.of());
    }

    /**
     * Optional.of rejects null. To drop a preference, build without this call.
     */
    public VoiceCriteria withGender(Gender gender) {
        return new VoiceCriteria(kind, child, Optional.of(gender), language, strictLanguage,
                childFallback, avoid, usage);
    }

    /**
     * strict only decides whether language may be relaxed. It has no effect while language is
     * empty.
     */
    public VoiceCriteria withLanguage(String language, boolean strict) {
        return new VoiceCriteria(kind, child, gender, Optional.of(language), strict,
                childFallback, avoid, usage);
    }

    public VoiceCriteria withChildFallback(ChildFallback childFallback) {
        return new VoiceCriteria(kind, child, gender, language, strictLanguage, childFallback,
                avoid, usage);
    }

    /** Voices to avoid when an alternative exists. */
    public VoiceCriteria avoiding(Set<VoiceRef> avoid) {
        return new VoiceCriteria(kind, child, gender, language, strictLanguage, childFallback,
                avoid, usage);
    }

    /** How often each voice is in use, to prefer less-used voices. */
    public VoiceCriteria withUsage(Map<VoiceRef, Integer> usage) {
        return new VoiceCriteria(kind, child, gender, language, strictLanguage, childFallback,
                avoid, usage);
    }
}

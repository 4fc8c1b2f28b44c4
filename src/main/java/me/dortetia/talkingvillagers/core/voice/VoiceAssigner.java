package me.dortetia.talkingvillagers.core.voice;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.select.Selection;
import me.dortetia.talkingvillagers.core.select.VoiceCriteria;
import me.dortetia.talkingvillagers.core.select.VoiceSelector;

/**
 * Gives a living mob its voice: keeps a valid assignment, otherwise selects one and remembers it
 * ({@link VoiceIdentity}). Gender is persistent data rolled only when missing.
 */
public final class VoiceAssigner {
    private VoiceAssigner() {
    }

    /**
     * Whether the identity needs a new assignment. A muted mob needs none; otherwise one is needed
     * when there is no voice, the voice no longer resolves, or — unless the voice was given by
     * hand — it no longer voices the kind or the child flag has changed.
     */
    public static boolean needsAssignment(
            Optional<VoiceIdentity> current, EntityKind kind, boolean child,
            Function<VoiceRef, Optional<ResolvedVoice>> lookup
    ) {
        // Muting overrides every other check, even a missing or unresolvable voice.
        if (current.isPresent() && current.get().muted()) {
            return false;
        }
        if (current.isEmpty() || current.get().voice().isEmpty()) {
            return true;
        }
        var identity = current.get();
        Optional<ResolvedVoice> voice = lookup.apply(identity.voice().get());
        if (voice.isEmpty()) {
            return true;
        }
        // A manual voice is kept for kinds it does not list and through a changed child flag. Only
        // a voice that no longer resolves replaces it.
        if (!identity.manual() && !voice.get().voice().entities().contains(kind)) {
            return true;
        }
        return !identity.manual() && identity.child() != child;
    }

    /**
     * Picks a voice and updates the identity. Gender is rolled only when there is none. A mob with
     * no fitting voice keeps its gender and language but gets no voice.
     */
    public static VoiceIdentity assign(
            Optional<VoiceIdentity> current, EntityKind kind, boolean child,
            Collection<ResolvedVoice> pool, Map<VoiceRef, Integer> usage,
            AssignmentSettings settings, Optional<String> wantedLanguage, RandomGenerator random
    ) {
        Gender gender = current.map(VoiceIdentity::gender)
                .orElseGet(() -> rollGender(settings, kind, random));
        // The identity's own language wins. The wanted language applies only when the identity has
        // none.
        Optional<String> language = current.flatMap(VoiceIdentity::language).or(() -> wantedLanguage);
        VoiceCriteria criteria = VoiceCriteria.of(kind, child)
                .withGender(gender)
                .withChildFallback(settings.childFallback())
                .withUsage(usage)
                .avoiding(current.flatMap(VoiceIdentity::voice)
                        .map(ref -> Set.of(ref))
                        .orElse(Set.of()));
        if (language.isPresent()) {
            criteria = criteria.withLanguage(language.get(), settings.strictLanguage());
        }
        Optional<Selection> selection = VoiceSelector.select(criteria, pool, random);
        if (selection.isEmpty()) {
            // No fitting voice: gender, child flag and language survive, and pitch resets to 1.
            return VoiceIdentity.withoutVoice(gender, child, language);
        }
        ResolvedVoice voice = selection.get().voice();
        // With no language fixed beforehand, the chosen voice's language becomes the mob's, so
        // later assignments keep to it.
        Optional<String> keptLanguage = language.isPresent() ? language : Optional.of(voice.language());
        // A fresh assignment is never manual and never muted.
        return new VoiceIdentity(
                gender, Optional.of(voice.ref()), selection.get().samplePitch(random),
                child, keptLanguage, false, false
        );
    }

    /** Female with the configured chance for the kind, male otherwise. */
    public static Gender rollGender(AssignmentSettings settings, EntityKind kind, RandomGenerator random) {
        // E.g. a femaleChance of 0.25 gives FEMALE for draws below 0.25, about one mob in four.
        return random.nextDouble() < settings.femaleChance(kind) ? Gender.FEMALE : Gender.MALE;
    }
}

package me.dortetia.talkingvillagers.core.voice;

import java.util.Optional;

import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.VoiceRef;

/**
 * Whatever makes a mob itself: its gender, the voice it has, its sampled pitch, and how it talks
 * (child flag, chosen language) — plus the two bits that have nothing to do with gender: that it
 * was given by hand, and that it must stay silent.
 */
public record VoiceIdentity(
        Gender gender,
        Optional<VoiceRef> voice,
        float pitch,
        boolean child,
        Optional<String> language,
        boolean manual,
        boolean muted
) {
    /** Gender remembered, but no voice. */
    public static VoiceIdentity withoutVoice(Gender gender, boolean child, Optional<String> language) {
        // Pitch 1 is the placeholder while there is no voice. The manual and muted flags are
        // cleared.
        return new VoiceIdentity(gender, Optional.empty(), 1f, child, language, false, false);
    }

    public VoiceIdentity withVoice(VoiceRef voice, float pitch, boolean child, boolean manual) {
        // Always unmutes. Gender and language stay as they are.
        return new VoiceIdentity(gender, Optional.of(voice), pitch, child, language, manual, false);
    }

    /** The voice discarded, the gender kept. */
    public VoiceIdentity cleared() {
        return withoutVoice(gender, child, language);
    }

    /** Takes on the gender of an assigned voice, unless that voice is neutral. */
    public VoiceIdentity adoptingGenderOf(Gender voiceGender) {
        return voiceGender == Gender.NEUTRAL
                ? this
                : new VoiceIdentity(voiceGender, voice, pitch, child, language, manual, muted);
    }

    /** Changed gender voids the voice tied to the old one and the sampled pitch. */
    public VoiceIdentity withGender(Gender newGender) {
        // Also clears the manual and muted flags, so a muted mob can be given a voice again.
        return withoutVoice(newGender, child, language);
    }

    /** A new language drops the current voice. */
    public VoiceIdentity withLanguage(String newLanguage) {
        // Gender is kept. The manual and muted flags are cleared here as well.
        return withoutVoice(gender, child, Optional.of(newLanguage));
    }

    public VoiceIdentity mute() {
        // Muting drops the voice and the manual flag. Gender, child flag and language stay.
        return new VoiceIdentity(gender, Optional.empty(), 1f, child, language, false, true);
    }
}

package me.dortetia.talkingvillagers.core.select;

import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.model.PitchRange;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;

/**
 * The voice chosen for one villager, plus whether any cascade stage had to be relaxed.
 *
 * {@code adultForChild} is set when the villager is a baby but no baby voice fit and the
 * adult-pitch fallback was used: the sampled pitch is then raised.
 */
public record Selection(ResolvedVoice voice, boolean languageRelaxed, boolean genderRelaxed,
                        boolean adultForChild) {

    /** How much to raise the pitch when an adult voice speaks a baby's line. */
    public static final float CHILD_PITCH_BOOST = 0.4f;

    /** Sample the pitch to play with, applying the child boost when this is an adult fallback. */
    public float samplePitch(RandomGenerator random) {
        // The boost is capped at 2.0. A sample of 1.0 becomes 1.4, while 1.8 becomes 2.0, not 2.2.
        float pitch = voice.voice().pitch().sample(random);
        return adultForChild ? Math.min(PitchRange.HIGHEST, pitch + CHILD_PITCH_BOOST) : pitch;
    }
}

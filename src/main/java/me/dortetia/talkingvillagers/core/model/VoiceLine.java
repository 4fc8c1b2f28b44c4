package me.dortetia.talkingvillagers.core.model;

import java.util.Optional;

/**
 * A single voice line: sound file, subtitle, duration, and conditions.
 *
 * @param file File name of the sound within the pack
 * @param text Subtitle (optional)
 * @param duration Duration in seconds (optional)
 * @param conditions When this line can be played.
 */
public record VoiceLine(
        String file, Optional<String> text, Optional<Float> duration, LineConditions conditions) {
    /** Shortcut for lines without any data. */
    public static VoiceLine of(String file) {
        // NONE conditions let this line play in any situation.
        return new VoiceLine(file, Optional.empty(), Optional.empty(), LineConditions.NONE);
    }
}

package me.dortetia.talkingvillagers.core.model;

import java.util.Optional;
import java.util.Set;

/**
 * Conditions for a voice line. All conditions must be met; empty conditions are always met.
 */
public record LineConditions(Set<String> professions, Optional<Weather> weather) {
    public static final LineConditions NONE = new LineConditions(Set.of(), Optional.empty());

    public LineConditions {
        // The copy makes the set immutable and rejects null elements.
        professions = Set.copyOf(professions);
    }

    /**
     * True only when neither professions nor weather restrict the line, as for NONE.
     */
    public boolean isEmpty() {
        return professions.isEmpty() && weather.isEmpty();
    }
}

package me.dortetia.talkingvillagers.core.model;

import java.util.Locale;
import java.util.Optional;

/** Gender label of a voice. */
public enum Gender {
    MALE,
    FEMALE,
    NEUTRAL;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<Gender> byId(String id) {
        // Exact, case-sensitive match on the lowercase id, so "Male" yields empty.
        for (var gender : values()) if (gender.id().equals(id)) return Optional.of(gender);
        return Optional.empty();
    }

    /** Whether this voice gender fits a wanted gender; NEUTRAL on either side always fits. */
    public boolean fits(Gender wanted) {
        // FEMALE fits NEUTRAL or FEMALE but never MALE.
        return this == NEUTRAL || wanted == NEUTRAL || this == wanted;
    }
}

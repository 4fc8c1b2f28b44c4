/*
 * Lists the weather a line can require, each with a lowercase id; byId matches ids exactly and
 * case-sensitively, so "Rain" yields empty.
 */
package me.dortetia.talkingvillagers.core.model;

import java.util.Locale;
import java.util.Optional;

/** Weather a voice line can be bound to. */
public enum Weather {
    CLEAR,
    RAIN,
    THUNDER;

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<Weather> byId(String id) {
        for (var weather : values()) if (weather.id().equals(id)) return Optional.of(weather);
        return Optional.empty();
    }
}

package me.dortetia.talkingvillagers.core.select;

import java.util.Optional;

import me.dortetia.talkingvillagers.core.catalog.Professions;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.Weather;

/**
 * What is true about the world right now, as far as line conditions are concerned: the
 * speaker's profession and the weather. Empty fields stand for "no such fact", and a
 * line whose conditions cannot be checked against an empty field is treated as not
 * applying.
 */
public record LineContext(Optional<String> profession, Optional<Weather> weather) {

    public static final LineContext NONE = new LineContext(Optional.empty(), Optional.empty());

    /**
     * Normalized once here, so matches can compare the speaker's profession against the condition
     * list by plain equality. The condition entries are compared exactly as they are stored.
     */
    public LineContext {
        profession = profession.map(Professions::normalize);
    }

    /** Do these line conditions hold in this context? Thunder counts as rain. */
    public boolean matches(LineConditions conditions) {
        // A non-empty profession list rejects a speaker with no profession as well as a speaker
        // whose profession is not listed. An empty list accepts anyone.
        if (!conditions.professions().isEmpty()
                && profession.map(id -> !conditions.professions().contains(id)).orElse(true)) {
            return false;
        }
        if (conditions.weather().isEmpty()) {
            return true;
        }
        Weather wanted = conditions.weather().get();
        // With no current weather known, any weather condition fails.
        return weather.filter(now -> now == wanted
                || (wanted == Weather.RAIN && now == Weather.THUNDER)).isPresent();
    }
}

package me.dortetia.talkingvillagers.core.language;

import java.util.List;
import java.util.Locale;

/**
 * Rules for which language villages, traders and raiders get.
 */
public record LanguageSettings(
        LanguageMode mode,
        List<String> preferred,
        List<String> allowed,
        boolean strict,
        int villageRadius,
        LanguageSettings.TraderLanguage traderLanguage,
        LanguageSettings.RaidLanguage raidLanguage) {
    /** How traders determine their language. */
    public enum TraderLanguage {
        /** Traders pick their language randomly. */
        RANDOM,

        /** Traders speak the language of the nearest village. */
        NEAREST_VILLAGE;

        /**
         * Gives the lowercase constant name, e.g. NEAREST_VILLAGE to "nearest_village".
         * Locale.ROOT keeps it independent of the system locale.
         */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** How raiders determine their language. */
    public enum RaidLanguage {
        RANDOM,
        OPPOSITE_OF_VILLAGE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Any language, no preference or restriction, not strict, a 64-block village radius, and
     * random trader and raid languages.
     */
    public static final LanguageSettings DEFAULT =
            new LanguageSettings(LanguageMode.ANY, List.of(), List.of(), false, 64, TraderLanguage.RANDOM, RaidLanguage.RANDOM);

    /**
     * Copies make both lists immutable; List.copyOf rejects null elements.
     */
    public LanguageSettings {
        preferred = List.copyOf(preferred);
        allowed = List.copyOf(allowed);
    }
}

package me.dortetia.talkingvillagers.core.language;

import java.util.Locale;

/** How villages, traders and raiders are bound to a language. */
public enum LanguageMode {
    /** No language binding: voices of every language are used. */
    ANY,

    /**
     * Each village speaks one language, rolled by its first villager. Outsiders, raids and traders
     * follow the settings for them.
     */
    VILLAGE,

    /** Everyone speaks the first preferred language that the packs offer. */
    PREFERRED;

    /**
     * Gives the lowercase constant name, e.g. PREFERRED to "preferred". Locale.ROOT keeps it
     * independent of the system locale.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

package me.dortetia.talkingvillagers.core.model;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Validation and matching for voicepack language tags ({@code de}, {@code en-US}, ...).
 *
 * <p>Matching ({@link #matches}) is case-insensitive and compares primary languages: a voice in
 * {@code en-US} matches "{@code en}".
 */
public final class Languages {
    // BCP-47 light: 2–3 letter language code, followed by any dash-separated suffixes.
    private static final Pattern TAG = Pattern.compile(
            "^[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*$");

    private Languages() {}

    public static boolean isValid(String tag) {
        // Null counts as invalid instead of throwing. "de" and "en-US" pass; "e" and "en_US" do
        // not.
        return tag != null && TAG.matcher(tag).matches();
    }

    /** Normalizes to the canonical BCP-47 spelling (e.g. {@code "DE"} → {@code "de"}). */
    public static String normalize(String tag) {
        // Locale canonicalizes case, e.g. "en-us" becomes "en-US".
        return Locale.forLanguageTag(tag).toLanguageTag();
    }

    /** Primary language without region ({@code de-AT} → {@code de}), always lowercase. */
    public static String primary(String tag) {
        int dash = tag.indexOf('-');
        // Locale.ROOT keeps lowercasing independent of the default locale.
        return (dash < 0 ? tag : tag.substring(0, dash)).toLowerCase(Locale.ROOT);
    }

    /** Whether a voice in {@code voiceLanguage} fits {@code wanted} language. */
    public static boolean matches(String voiceLanguage, String wanted) {
        // "en-US" matches "en", and also "en-GB", through the primary language. Case never
        // matters.
        return voiceLanguage.equalsIgnoreCase(wanted)
                || primary(voiceLanguage).equals(primary(wanted));
    }
}

package me.dortetia.talkingvillagers.core.io;

import java.util.Locale;

/**
 * Kinds of problems found while reading a pack. Only errors keep a pack from loading; warnings
 * are reported alongside a usable pack.
 */
public enum ProblemCode {
    /** The file cannot be read or is not a zip archive. */
    UNREADABLE_ARCHIVE(true),
    /** The archive has no {@code voicepack.json}. */
    MISSING_MANIFEST(true),
    INVALID_JSON(true),
    UNSUPPORTED_FORMAT(true),
    MISSING_FIELD(true),
    INVALID_VALUE(true),
    INVALID_FILE_PATH(true),
    /** A line names a sound file that the archive lacks. */
    MISSING_FILE(true),
    DUPLICATE_VOICE_ID(true),
    UNKNOWN_ENTITY(true),
    /** Unknown keys are skipped, so the pack still loads. */
    UNKNOWN_PROPERTY(false),
    /** The lines of an unknown event are dropped, the rest of the voice is kept. */
    UNKNOWN_EVENT(false),
    /** The profession is kept in the conditions, since it may come from another mod. */
    UNKNOWN_PROFESSION(false);

    private final boolean error;

    ProblemCode(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }

    /**
     * The lowercase constant name, e.g. MISSING_FILE becomes "missing_file". Locale.ROOT keeps it
     * independent of the system locale.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}

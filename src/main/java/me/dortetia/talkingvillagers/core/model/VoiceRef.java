package me.dortetia.talkingvillagers.core.model;

import java.util.Optional;

/**
 * A reference to a voice in a voice pack. The two parts together form the full voice ID.
 *
 * @param packId Voice pack ID
 * @param voiceId Voice ID within the pack
 */
public record VoiceRef(String packId, String voiceId) {
    /** Parse a ``<pack-id>:<voice-id>`` string. */
    public static Optional<VoiceRef> parse(String value) {
        int separator = value.indexOf(':');
        // Rejects a missing or leading colon, a trailing colon, and any second colon. "p:v"
        // parses; ":v", "p:" and "a:b:c" do not.
        if (separator <= 0
                || separator == value.length() - 1
                || value.indexOf(':', separator + 1) >= 0) {
            return Optional.empty();
        }
        return Optional.of(new VoiceRef(value.substring(0, separator), value.substring(separator + 1)));
    }

    @Override
    public String toString() {
        // Inverse of parse: "p:v".
        return packId + ":" + voiceId;
    }
}

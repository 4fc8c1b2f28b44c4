/*
 * Holds the player's client preferences (volume, subtitle mode and a list of trusted server
 * strings) as an immutable record, with a codec that reads and writes them as JSON. Every change
 * method builds a new record through the compact constructor, so the volume clamp and the list
 * copy apply to each instance, including decoded ones.
 */
package me.dortetia.talkingvillagers.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Per-player client preferences. */
public record ClientConfig(float volume, Subtitles subtitles, List<String> trustedServers) {

    /** Subtitle display mode. */
    public enum Subtitles {
        TRANSCRIPT, GENERIC, OFF;
        /**
         * The lowercase constant name, e.g. TRANSCRIPT gives "transcript", is used both to decode
         * and to encode in SUBTITLES, so renaming a constant changes the stored value and makes
         * old files fail to match.
         */
        public String id() { return name().toLowerCase(Locale.ROOT); }
    }

    public static final ClientConfig DEFAULT = new ClientConfig(1.0f, Subtitles.TRANSCRIPT, List.of());

    /**
     * Out-of-range volumes are clamped, not rejected: 1.5 becomes 1.0 and -0.2 becomes 0.0.
     * List.copyOf makes the list immutable, which is why trusting and distrusting copy it into an
     * ArrayList before editing.
     */
    public ClientConfig { volume = Math.clamp(volume, 0.0f, 1.0f); trustedServers = List.copyOf(trustedServers); }

    /**
     * Decoding needs an exact, case-sensitive match with an id, so "Generic" yields an error
     * result while "generic" succeeds.
     */
    private static final Codec<Subtitles> SUBTITLES = Codec.STRING.comapFlatMap(
            s -> java.util.Arrays.stream(Subtitles.values())
                    .filter(m -> m.id().equals(s)).findFirst()
                    .map(DataResult::success)
                    .orElse(DataResult.error(() -> "Unknown subtitle mode " + s)),
            Subtitles::id);

    /**
     * Absent keys take DEFAULT's values, so DEFAULT must be declared above this field, since the
     * builder reads it when the codec is created.
     */
    public static final Codec<ClientConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.FLOAT.optionalFieldOf("volume", DEFAULT.volume).forGetter(ClientConfig::volume),
            SUBTITLES.optionalFieldOf("subtitles", DEFAULT.subtitles).forGetter(ClientConfig::subtitles),
            Codec.STRING.listOf().optionalFieldOf("trustedServers", DEFAULT.trustedServers)
                    .forGetter(ClientConfig::trustedServers))
            .apply(i, ClientConfig::new));

    public ClientConfig withVolume(float v)         { return new ClientConfig(v, subtitles, trustedServers); }
    public ClientConfig withSubtitles(Subtitles s)  { return new ClientConfig(volume, s, trustedServers); }

    /**
     * The server string is added only if not already present; a new record is returned even when
     * nothing changed.
     */
    public ClientConfig trusting(String server) {
        List<String> list = new ArrayList<>(trustedServers);
        if (!list.contains(server)) list.add(server);
        return new ClientConfig(volume, subtitles, list);
    }
    /**
     * List.remove(Object) drops only the first equal entry, so a decoded list holding the same
     * server twice keeps one copy.
     */
    public ClientConfig distrusting(String server) {
        List<String> list = new ArrayList<>(trustedServers);
        list.remove(server);
        return new ClientConfig(volume, subtitles, list);
    }
}

package me.dortetia.talkingvillagers.core.model;

import java.util.List;
import java.util.Optional;

/**
 * A complete voice pack: metadata plus voices.
 *
 * @param format Pack format version
 * @param id machine identifier
 * @param version Pack version
 * @param description Purpose or info text (optional)
 * @param authors Authors
 * @param language Default language for voices without their own
 * @param voices Voices
 */
public record VoicePack(
        int format,
        String id,
        String name,
        String version,
        Optional<String> description,
        List<String> authors,
        String language,
        List<Voice> voices) {
    /** Current voicepack format. */
    public static final int FORMAT = 2;

    /** File extension for pack files. */
    public static final String FILE_EXTENSION = ".voicepack";

    /** Name of the manifest file inside the ZIP. */
    public static final String MANIFEST = "voicepack.json";

    /** Name of the icon file. */
    public static final String ICON = "icon.png";

    /**
     * Copies keep authors and voices immutable.
     */
    public VoicePack {
        authors = List.copyOf(authors);
        voices = List.copyOf(voices);
    }

    public Optional<Voice> voice(String voiceId) {
        // If several voices share an id, the first one wins.
        return voices.stream().filter(voice -> voice.id().equals(voiceId)).findFirst();
    }

    /** All voices with their language resolved. */
    public List<ResolvedVoice> resolvedVoices() {
        // Each ref pairs this pack's id with the voice id. A voice without its own language takes
        // the pack's, so in a "de" pack it resolves to "de".
        return voices.stream()
                .map(voice -> new ResolvedVoice(new VoiceRef(id, voice.id()), voice, voice.language().orElse(this.language)))
                .toList();
    }
}

package me.dortetia.talkingvillagers.client;

import java.util.function.Predicate;

/**
 * Implemented on {@link net.minecraft.client.sounds.SoundBufferLibrary} so that the cache of
 * decoded voices can be cleared after a reload.
 */
public interface VoiceBufferCache {
    /** Removes the cached sound buffers of voices whose hash is no longer known. */
    void talkingvillagers$dropVoices(Predicate<String> knownHash);
}

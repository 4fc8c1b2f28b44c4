package me.dortetia.talkingvillagers.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.mixin.client.SoundEngineAccessor;
import me.dortetia.talkingvillagers.mixin.client.SoundManagerAccessor;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

/**
 * Reading the .ogg files out of the voicepacks and dropping cached sounds after the index changes.
 *
 * <p>Sounds are addressed as {@code talkingvillagers:voice/<sha>/<path>}; the hash is parsed
 * out of the path and the file is read from the matching voicepack.
 */
public final class VoiceAudio {
    private static final String SOUNDS_DIR = "sounds/";
    private static final String OGG = ".ogg";
    private static final String VOICE_PREFIX = "voice/";
    private static final String FILE_PREFIX = SOUNDS_DIR + VOICE_PREFIX;

    private VoiceAudio() {}

    /** The key under which the {@code file} of the voicepack {@code packHash} will later appear. */
    public static Identifier soundLocation(String packHash, String file) {
        // The file must start with "sounds/" and end with ".ogg", or substring throws on short
        // names. For example, "sounds/greet/hi.ogg" in pack abc gives
        // talkingvillagers:voice/abc/greet/hi.
        String path = file.substring(SOUNDS_DIR.length(), file.length() - OGG.length());
        return TalkingVillagers.id(VOICE_PREFIX + packHash + "/" + path);
    }

    /** Opens the .ogg file behind a virtual sound key, reading entire file into memory. */
    public static Optional<InputStream> open(Identifier resource) throws IOException {
        // Empty for any other resource, so the caller can fall back to normal loading.
        if (!resource.getNamespace().equals(TalkingVillagers.MOD_ID)
                || !resource.getPath().startsWith(FILE_PREFIX)) {
            return Optional.empty();
        }
        // For example, "sounds/voice/abc/greet/hi.ogg" gives hash "abc" and file
        // "sounds/greet/hi.ogg". A path with no slash after the hash yields nothing.
        String rest = resource.getPath().substring(FILE_PREFIX.length());
        int slash = rest.indexOf('/');
        if (slash < 0) {
            return Optional.empty();
        }
        String packHash = rest.substring(0, slash);
        String file = SOUNDS_DIR + rest.substring(slash + 1);
        // The entire file is read into memory before the stream is returned.
        return Optional.of(new ByteArrayInputStream(Voicepacks.repository().readFile(packHash, file)));
    }

    public static boolean isVoice(Identifier resource) {
        return resource.getNamespace().equals(TalkingVillagers.MOD_ID)
                && resource.getPath().startsWith(FILE_PREFIX);
    }

    /** The hash of the voicepack file behind the sound key, if {@code resource} is one. */
    public static Optional<String> packHash(Identifier resource) {
        if (!isVoice(resource)) {
            return Optional.empty();
        }
        String rest = resource.getPath().substring(FILE_PREFIX.length());
        int slash = rest.indexOf('/');
        return slash < 0 ? Optional.empty() : Optional.of(rest.substring(0, slash));
    }

    /** Drops the cached sound buffers of voicepacks no longer in the index, on the render thread. */
    public static void onPacksReloaded() {
        Minecraft minecraft = Minecraft.getInstance();
        // May be called from any thread; the buffer cache is changed only on the client thread.
        minecraft.execute(() -> {
            SoundManager sounds = minecraft.getSoundManager();
            // The sound manager can still be missing early in startup.
            if (sounds != null) {
                SoundBufferLibrary library = ((SoundEngineAccessor) ((SoundManagerAccessor) sounds).talkingvillagers$soundEngine()).talkingvillagers$soundBuffers();
                ((VoiceBufferCache) library).talkingvillagers$dropVoices(hash -> Voicepacks.index().byHash(hash).isPresent());
            }
        });
    }
}

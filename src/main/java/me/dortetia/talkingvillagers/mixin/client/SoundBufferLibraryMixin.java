package me.dortetia.talkingvillagers.mixin.client;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Predicate;

import me.dortetia.talkingvillagers.client.VoiceAudio;
import me.dortetia.talkingvillagers.client.VoiceBufferCache;

import net.minecraft.client.sounds.FiniteAudioStream;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the mod's voice lines through the sound buffer cache, decoding them
 * from {@link VoiceAudio} instead of the regular resource lookup.
 */
@Mixin(SoundBufferLibrary.class)
public abstract class SoundBufferLibraryMixin implements VoiceBufferCache {

    /**
     * Voice entries share the vanilla cache with regular sounds. talkingvillagers$dropVoices
     * evicts only entries that have a pack hash.
     */
    @Shadow @Final private Map<Identifier, CompletableFuture<SoundBuffer>> cache;

    @Inject(method = "getCompleteBuffer", at = @At("HEAD"), cancellable = true)
    private void talkingvillagers$loadVoiceLine(Identifier location,
                                                CallbackInfoReturnable<CompletableFuture<SoundBuffer>> cir) {
        // Any other identifier falls through to the vanilla lookup.
        if (!VoiceAudio.isVoice(location)) return;

        // Reuse the cached buffer unless it is missing or failed to load.
        CompletableFuture<SoundBuffer> future = this.cache.get(location);
        // A failed future is replaced, so a later request retries the load instead of getting the
        // same failure again.
        if (future == null || future.isCompletedExceptionally()) {
            // Decoding runs on the non-critical IO pool. An IOException is wrapped so it completes
            // the future exceptionally.
            future = CompletableFuture.supplyAsync(() -> {
                // If the voice cannot be opened, orElseThrow fails the future with
                // NoSuchElementException.
                try (
                        InputStream in = VoiceAudio.open(location).orElseThrow();
                        FiniteAudioStream stream = new JOrbisAudioStream(in)
                ) {
                    ByteBuffer data = stream.readAll();
                    return new SoundBuffer(data, stream.getFormat());
                } catch (IOException e) {
                    throw new CompletionException(e);
                }
            }, Util.nonCriticalIoPool());
            // Stored before decoding finishes, so a later request for the same line reuses this
            // future instead of decoding again.
            this.cache.put(location, future);
        }
        // Setting the return value cancels the vanilla lookup.
        cir.setReturnValue(future);
    }

    /**
     * Evicts the cached buffers of every voice pack whose hash is not kept,
     * freeing their OpenAL buffers too.
     */
    @Override
    public void talkingvillagers$dropVoices(Predicate<String> keepHash) {
        // removeIf on the entry set removes entries from the cache map itself. Entries without a
        // pack hash are always kept.
        this.cache.entrySet().removeIf(entry -> {
            boolean drop = VoiceAudio.packHash(entry.getKey())
                    .filter(hash -> !keepHash.test(hash))
                    .isPresent();
            // thenAccept skips futures that failed - a failed entry holds no buffer.
            if (drop) entry.getValue().thenAccept(SoundBuffer::discardAlBuffer);
            return drop;
        });
    }
}

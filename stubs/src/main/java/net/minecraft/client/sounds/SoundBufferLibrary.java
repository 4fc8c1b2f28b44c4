// Stand-in for Minecraft's SoundBufferLibrary (loaded sound files), for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Loads each sound file once, from {@code assets/<ns>/<path>} on the class path, and caches it. */
public class SoundBufferLibrary {
    private final Map<Identifier, CompletableFuture<SoundBuffer>> cache = new HashMap<>();

    public CompletableFuture<SoundBuffer> getCompleteBuffer(Identifier location) {
        return cache.computeIfAbsent(location, id -> CompletableFuture.supplyAsync(() -> {
            String resource = "assets/" + id.getNamespace() + "/" + id.getPath();
            try (InputStream in = open(resource); FiniteAudioStream stream = new JOrbisAudioStream(in)) {
                ByteBuffer data = stream.readAll();
                return new SoundBuffer(data, stream.getFormat());
            } catch (IOException e) {
                throw new CompletionException(e);
            }
        }, Util.nonCriticalIoPool()));
    }

    private static InputStream open(String resource) throws IOException {
        InputStream in = SoundBufferLibrary.class.getClassLoader().getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        return in;
    }
}

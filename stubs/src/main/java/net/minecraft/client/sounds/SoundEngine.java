// Stand-in for Minecraft's SoundEngine, for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.SoundBuffer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plays sounds without an audio device: a sound is resolved, its buffer loaded (printed), and it counts as
 * playing until its length has passed in ticks, it is stopped, or its buffer fails to load.
 */
public class SoundEngine {
    private static final Logger LOG = LoggerFactory.getLogger("SoundEngine");

    private final SoundManager soundManager;
    private final SoundBufferLibrary soundBuffers = new SoundBufferLibrary();
    private final List<SoundEventListener> listeners = new ArrayList<>();
    private final Map<SoundInstance, Playing> playing = new HashMap<>();

    public SoundEngine(SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    public void addEventListener(SoundEventListener listener) {
        listeners.add(listener);
    }

    public void play(SoundInstance instance) {
        if (!instance.canPlaySound()) {
            return;
        }
        WeighedSoundEvents events = instance.getOrResolve(soundManager);
        Sound sound = instance.getSound();
        if (events == null || sound == null) {
            LOG.warn("Unable to play unknown sound {}", instance.getIdentifier());
            return;
        }
        // A sound that is not a FILE sound gets a buffer that has already failed, so the next
        // engine tick logs a warning and drops it. Minecraft does not handle it this way.
        CompletableFuture<SoundBuffer> buffer = sound.getType() == Sound.Type.FILE
                ? soundBuffers.getCompleteBuffer(sound.getPath())
                : CompletableFuture.failedFuture(new IllegalStateException("not a file sound"));
        playing.put(instance, new Playing(sound.getPath(), buffer));
        listeners.forEach(listener -> listener.onPlaySound(instance, events));
    }

    public void stop(SoundInstance instance) {
        playing.remove(instance);
    }

    public boolean isActive(SoundInstance instance) {
        return playing.containsKey(instance);
    }

    public void tick() {
        for (Iterator<Map.Entry<SoundInstance, Playing>> it = playing.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SoundInstance, Playing> entry = it.next();
            if (entry.getKey() instanceof AbstractTickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    it.remove();
                    continue;
                }
            }
            if (entry.getValue().tick()) {
                it.remove();
            }
        }
    }

    /** A started sound: while its buffer loads it waits, then it counts down its length. */
    private static final class Playing {
        private final Identifier path;
        private final CompletableFuture<SoundBuffer> buffer;
        private int ticksLeft = -1;

        Playing(Identifier path, CompletableFuture<SoundBuffer> buffer) {
            this.path = path;
            this.buffer = buffer;
        }

        /** Whether the sound has finished. */
        boolean tick() {
            if (!buffer.isDone()) {
                return false;
            }
            if (buffer.isCompletedExceptionally()) {
                LOG.warn("Failed to load sound: {}", buffer.handle((loaded, error) -> error).join().toString());
                return true;
            }
            if (ticksLeft < 0) {
                System.out.println("[sound] loaded " + path + ": " + buffer.join().size() + " bytes");
                // The length is seconds times 20, rounded up. For example, a 1.01 s buffer gives
                // 21 ticks, so the sound finishes on the 22nd tick, counting the one it loaded on.
                // Minecraft instead ends a sound when its audio channel reports that it has
                // stopped.
                ticksLeft = (int) Math.ceil(buffer.join().seconds() * 20);
            }
            return ticksLeft-- <= 0;
        }
    }
}

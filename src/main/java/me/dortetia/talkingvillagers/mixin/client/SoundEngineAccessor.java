/*
 * Exposes SoundEngine's soundBuffers field, the SoundBufferLibrary that holds cached sound
 * buffers.
 */
package me.dortetia.talkingvillagers.mixin.client;

import net.minecraft.client.sounds.SoundBufferLibrary;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the client reach the sound buffer library. */
@Mixin(SoundEngine.class)
public interface SoundEngineAccessor {

    /**
     * Generated getter; it returns the engine's own library instance.
     */
    @Accessor("soundBuffers")
    SoundBufferLibrary talkingvillagers$soundBuffers();
}

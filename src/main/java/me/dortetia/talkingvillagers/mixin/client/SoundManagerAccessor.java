package me.dortetia.talkingvillagers.mixin.client;

import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Lets the client reach the sound engine from the SoundManager. */
@Mixin(SoundManager.class)
public interface SoundManagerAccessor {

    /**
     * The string must match the field name in SoundManager. Mixin generates the getter.
     */
    @Accessor("soundEngine")
    SoundEngine talkingvillagers$soundEngine();
}

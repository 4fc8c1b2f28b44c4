// Stand-in for Minecraft's SoundInstance, for compiling and running the mod without the game.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public interface SoundInstance {
    Identifier getIdentifier();

    /** Resolves the sound to play; afterwards getSound() returns it. */
    @Nullable WeighedSoundEvents getOrResolve(SoundManager soundManager);

    @Nullable Sound getSound();

    float getVolume();

    default boolean canPlaySound() {
        return true;
    }

    enum Attenuation {
        NONE,
        LINEAR
    }
}

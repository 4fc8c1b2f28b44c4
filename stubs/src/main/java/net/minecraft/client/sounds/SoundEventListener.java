// Stand-in for Minecraft's SoundEventListener, for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

/** Told of every sound the client starts (the host prints them). */
@FunctionalInterface
public interface SoundEventListener {
    void onPlaySound(SoundInstance sound, WeighedSoundEvents soundSet);
}

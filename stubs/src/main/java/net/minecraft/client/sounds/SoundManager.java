// Stand-in for Minecraft's SoundManager, for compiling and running the mod without the game.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.SoundInstance;

public class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine(this);

    public void play(SoundInstance sound) {
        soundEngine.play(sound);
    }

    public void stop(SoundInstance sound) {
        if (soundEngine.isActive(sound)) System.out.println("[sound] stopped " + sound.getSound().getPath());
        soundEngine.stop(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return soundEngine.isActive(sound);
    }

    public void addListener(SoundEventListener listener) {
        soundEngine.addEventListener(listener);
    }

    /** One client tick (called by Minecraft.tick). */
    public void tick() {
        soundEngine.tick();
    }
}

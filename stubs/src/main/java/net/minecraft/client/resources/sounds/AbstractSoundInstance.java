// Stand-in for Minecraft's AbstractSoundInstance, for compiling and running the mod without the game.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

import org.jspecify.annotations.Nullable;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final Identifier identifier;
    protected final SoundSource source;
    protected final RandomSource random;
    protected @Nullable Sound sound;
    protected @Nullable WeighedSoundEvents soundEvent;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean relative;
    protected SoundInstance.Attenuation attenuation = SoundInstance.Attenuation.LINEAR;

    protected AbstractSoundInstance(SoundEvent event, SoundSource source, RandomSource random) {
        this(event.location(), source, random);
    }

    protected AbstractSoundInstance(Identifier identifier, SoundSource source, RandomSource random) {
        this.identifier = identifier;
        this.source = source;
        this.random = random;
    }

    @Override
    public Identifier getIdentifier() {
        return identifier;
    }

    @Override
    public @Nullable Sound getSound() {
        return sound;
    }

    /**
     * Returns the field alone, even before a sound is resolved. Minecraft's version multiplies it
     * by the resolved sound's volume, sampled with the instance's random source.
     */
    @Override
    public float getVolume() {
        return volume;
    }
}

/*
 * Plays one voice file at an entity's position, follows the entity while it plays, and reports a
 * subtitle of its own. The sound manager resolves the instance through getOrResolve. That method
 * builds the single Sound and a subtitled event wrapper rather than looking up a registered event.
 * tick then keeps the coordinates on the entity until the entity is removed.
 */
package me.dortetia.talkingvillagers.client;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** A sound that follows an entity and carries its own subtitle. */
public class VoiceSoundInstance extends AbstractTickableSoundInstance {
    /**
     * Attenuation distance given to the resolved Sound, in blocks.
     */
    private static final int ATTENUATION_DISTANCE = 16;

    private final Entity entity;
    private final @Nullable Component subtitle;

    public VoiceSoundInstance(Identifier location, Entity entity, float volume, float pitch, @Nullable Component subtitle) {
        // The event is created from the identifier on the spot, so the location needs no
        // registration; the sound category follows the entity's.
        super(SoundEvent.createVariableRangeEvent(location), entity.getSoundSource(), RandomSource.create());
        this.entity = entity;
        this.volume = volume;
        this.pitch = pitch;
        this.subtitle = subtitle;
        // Starts at the entity's position so the sound is placed correctly before the first tick.
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
    }

    @Override
    public WeighedSoundEvents getOrResolve(SoundManager soundManager) {
        // Constant factors of 1 leave the volume and pitch set in the constructor unchanged.
        this.sound = new Sound(identifier, ConstantFloat.of(1.0F), ConstantFloat.of(1.0F), 1, Sound.Type.FILE, false, false, ATTENUATION_DISTANCE);
        // Replaces the usual event with one whose only job is to return the given subtitle, which
        // may be null.
        this.soundEvent = new SubtitledEvents(identifier, subtitle);
        return soundEvent;
    }

    @Override
    public boolean canPlaySound() {
        // A silenced entity keeps the sound from playing.
        return !entity.isSilent();
    }

    @Override
    public void tick() {
        // Once the entity is gone the sound ends, rather than lingering at the entity's last
        // position.
        if (entity.isRemoved()) {
            stop();
        } else {
            x = entity.getX();
            y = entity.getY();
            z = entity.getZ();
        }
    }

    /**
     * Event holder that carries only an identifier and a fixed subtitle; the null passed to super
     * is bypassed by overriding getSubtitle.
     */
    private static final class SubtitledEvents extends WeighedSoundEvents {
        private final @Nullable Component subtitle;

        SubtitledEvents(Identifier location, @Nullable Component subtitle) {
            super(location, null);
            this.subtitle = subtitle;
        }

        @Override
        public @Nullable Component getSubtitle() {
            return subtitle;
        }
    }
}

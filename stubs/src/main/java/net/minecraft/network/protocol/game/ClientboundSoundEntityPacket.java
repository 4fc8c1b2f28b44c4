// Stand-in for Minecraft's ClientboundSoundEntityPacket: a sound played at an entity, kept as data.
package net.minecraft.network.protocol.game;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;

/**
 * This stub is a record with accessors such as sound() and id(), where Minecraft's class names its
 * getters getSound(), getId() and so on.
 */
public record ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, int id,
                                           float volume, float pitch, long seed) implements Packet<Object> {

    public ClientboundSoundEntityPacket(Holder<SoundEvent> sound, SoundSource source, Entity entity,
                                        float volume, float pitch, long seed) {
        this(sound, source, entity.getId(), volume, pitch, seed);
    }
}

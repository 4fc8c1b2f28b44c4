package me.dortetia.talkingvillagers.platform.services;

import java.util.Optional;

import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;

import net.minecraft.world.entity.Entity;

/**
 * Loader-specific storage for the {@link VoiceIdentity} attached to entities.
 */
public interface PlatformAttachments {

    /**
     * Empty when the entity carries no stored identity.
     */
    Optional<VoiceIdentity> getIdentity(Entity entity);

    void setIdentity(Entity entity, VoiceIdentity identity);
}

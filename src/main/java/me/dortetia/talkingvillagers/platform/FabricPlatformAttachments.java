/*
 * Stores each entity's VoiceIdentity as a Fabric data attachment. It is saved with the entity
 * through the persistent codec, kept across death, and synced to every client through the stream
 * codec. getIdentity turns a missing attachment into an empty Optional.
 */
package me.dortetia.talkingvillagers.platform;

import java.util.Optional;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.platform.services.PlatformAttachments;
import me.dortetia.talkingvillagers.voice.VoiceIdentityCodecs;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentSyncPredicate;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.world.entity.Entity;

public class FabricPlatformAttachments implements PlatformAttachments {

    /**
     * The sync codec matches the one VoiceIdentityPayload uses, so both carry identities in the
     * same form.
     */
    public static final AttachmentType<VoiceIdentity> VOICE = AttachmentRegistry.create(
            TalkingVillagers.id("voice"),
            builder -> builder.persistent(VoiceIdentityCodecs.CODEC)
                    .copyOnDeath()
                    .syncWith(VoiceIdentityCodecs.STREAM_CODEC, AttachmentSyncPredicate.all())
    );

    @Override
    public Optional<VoiceIdentity> getIdentity(Entity entity) {
        return Optional.ofNullable(entity.getAttached(VOICE));
    }

    @Override
    public void setIdentity(Entity entity, VoiceIdentity identity) {
        // Attaching replaces any identity already on the entity.
        entity.setAttached(VOICE, identity);
    }
}

/*
 * Stores each entity's VoiceIdentity in a NeoForge data attachment and keeps clients in sync.
 * setIdentity writes the value and, on the server, pushes it to nearby players whose client has
 * the voice-identity channel. onStartTracking covers players who start tracking the entity later,
 * by sending any identity it already has. getIdentity reads without creating a default.
 */
package me.dortetia.talkingvillagers.platform;

import java.util.Optional;
import java.util.function.Supplier;

import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.network.VoiceIdentityPayload;
import me.dortetia.talkingvillagers.platform.services.PlatformAttachments;
import me.dortetia.talkingvillagers.voice.VoiceIdentityCodecs;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public class NeoForgePlatformAttachments implements PlatformAttachments {

    /**
     * Block distance for pushing identity updates; it is compared squared, as 160 × 160 = 25600.
     */
    private static final double SYNC_RANGE = 160.0;

    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "talkingvillagers");

    /**
     * Attachment with a placeholder default, saved with the entity through MAP_CODEC; copyOnDeath
     * carries the value over when a player entity is recreated after death.
     */
    public static final Supplier<AttachmentType<VoiceIdentity>> VOICE = TYPES.register(
            "voice",
            () -> AttachmentType.builder(VoiceIdentityCodecs::placeholder)
                    .serialize(VoiceIdentityCodecs.MAP_CODEC)
                    .copyOnDeath()
                    .build()
    );

    @Override
    public Optional<VoiceIdentity> getIdentity(Entity entity) {
        // getExistingData returns empty if no value was ever set, rather than attaching the
        // placeholder as getData would.
        return entity.getExistingData(VOICE);
    }

    @Override
    public void setIdentity(Entity entity, VoiceIdentity identity) {
        entity.setData(VOICE, identity);
        // Syncing only happens on a server level; on the client the value is just stored.
        if (entity.level() instanceof ServerLevel serverLevel) {
            VoiceIdentityPayload payload = new VoiceIdentityPayload(entity.getId(), identity);
            for (ServerPlayer player : serverLevel.players()) {
                // Only sync to nearby players whose client has the mod's channel
                if (player.distanceToSqr(entity) < SYNC_RANGE * SYNC_RANGE
                        && player.connection.hasChannel(VoiceIdentityPayload.TYPE)) {
                    PacketDistributor.sendToPlayer(player, payload);
                }
            }
        }
    }

    public static void onStartTracking(Entity tracked, ServerPlayer player) {
        // Entities with no identity send nothing; the channel check skips clients without the mod,
        // since the payloads are registered as optional.
        tracked.getExistingData(VOICE).ifPresent(identity -> {
            if (player.connection.hasChannel(VoiceIdentityPayload.TYPE)) {
                PacketDistributor.sendToPlayer(player,
                        new VoiceIdentityPayload(tracked.getId(), identity));
            }
        });
    }
}

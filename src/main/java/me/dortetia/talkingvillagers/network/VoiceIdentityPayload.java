/*
 * Pairs an entity's network id with its VoiceIdentity. The identity is written by
 * VoiceIdentityCodecs.STREAM_CODEC, the same codec the Fabric attachment uses for syncing.
 */
package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.voice.VoiceIdentityCodecs;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record VoiceIdentityPayload(int entityId, VoiceIdentity identity) implements CustomPacketPayload {

    public static final Type<VoiceIdentityPayload> TYPE = new Type<>(TalkingVillagers.id("voice_identity"));

    /**
     * The id is written first and the identity second, and decoding reads them in the same order.
     */
    public static final StreamCodec<ByteBuf, VoiceIdentityPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, VoiceIdentityPayload::entityId,
            VoiceIdentityCodecs.STREAM_CODEC, VoiceIdentityPayload::identity,
            VoiceIdentityPayload::new);

    @Override
    public Type<VoiceIdentityPayload> type() {
        return TYPE;
    }
}

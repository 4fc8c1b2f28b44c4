/*
 * Tells the receiver that the entity with network id entityId should say line lineIndex of event
 * eventId, using voice voiceId from the pack with hash packHash, at the given pitch and volume.
 */
package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import me.dortetia.talkingvillagers.TalkingVillagers;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record SpeakPayload(
        int entityId,
        String packHash,
        String voiceId,
        String eventId,
        int lineIndex,
        float pitch,
        float volume
) implements CustomPacketPayload {

    public static final Type<SpeakPayload> TYPE = new Type<>(TalkingVillagers.id("speak"));

    /**
     * Integers go as variable-length ints, so a small entity id or line index takes one or two
     * bytes but a negative one takes five; pitch and volume are fixed four-byte floats; each
     * string is capped at 64 characters.
     */
    public static final StreamCodec<ByteBuf, SpeakPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SpeakPayload::entityId,
            ByteBufCodecs.stringUtf8(64), SpeakPayload::packHash,
            ByteBufCodecs.stringUtf8(64), SpeakPayload::voiceId,
            ByteBufCodecs.stringUtf8(64), SpeakPayload::eventId,
            ByteBufCodecs.VAR_INT, SpeakPayload::lineIndex,
            ByteBufCodecs.FLOAT, SpeakPayload::pitch,
            ByteBufCodecs.FLOAT, SpeakPayload::volume,
            SpeakPayload::new);

    @Override
    public Type<SpeakPayload> type() {
        return TYPE;
    }
}

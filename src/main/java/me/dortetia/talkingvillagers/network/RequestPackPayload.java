/*
 * Asks the other end for one pack by its SHA-256 digest, sent as a single string of at most 64
 * characters, which is the length of a hex-encoded SHA-256 digest.
 */
package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import me.dortetia.talkingvillagers.TalkingVillagers;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Asks for a pack, named by its SHA-256 digest.
public record RequestPackPayload(String sha256) implements CustomPacketPayload {

    public static final Type<RequestPackPayload> TYPE = new Type<>(TalkingVillagers.id("request_pack"));

    /**
     * The codec maps the record straight to its one string, so the wire form is just that string;
     * a longer string fails to encode or decode.
     */
    public static final StreamCodec<ByteBuf, RequestPackPayload> STREAM_CODEC =
            ByteBufCodecs.stringUtf8(64).map(RequestPackPayload::new, RequestPackPayload::sha256);

    @Override
    public Type<RequestPackPayload> type() {
        return TYPE;
    }
}

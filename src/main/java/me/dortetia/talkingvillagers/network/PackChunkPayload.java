package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import me.dortetia.talkingvillagers.TalkingVillagers;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// One chunk of a voicepack file.
//
// When total is REFUSED the other end declined to serve the pack.
public record PackChunkPayload(String sha256, long offset, long total, byte[] data)
        implements CustomPacketPayload {

    /**
     * Largest data array per chunk, in bytes. Decoding rejects longer arrays, so a file must be
     * sent in pieces no bigger than this.
     */
    public static final int MAX_CHUNK = 65536;
    public static final long REFUSED = -1L;

    public static final Type<PackChunkPayload> TYPE = new Type<>(TalkingVillagers.id("pack_chunk"));

    public static final StreamCodec<ByteBuf, PackChunkPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), PackChunkPayload::sha256,
            ByteBufCodecs.VAR_LONG, PackChunkPayload::offset,
            ByteBufCodecs.VAR_LONG, PackChunkPayload::total,
            ByteBufCodecs.byteArray(MAX_CHUNK), PackChunkPayload::data,
            PackChunkPayload::new);

    /** Tells the other end that this pack will not be served. */
    public static PackChunkPayload refused(String sha256) {
        // Only total marks the refusal. Offset is zero and data is empty, so neither says anything
        // about the file.
        return new PackChunkPayload(sha256, 0, REFUSED, new byte[0]);
    }

    @Override
    public Type<PackChunkPayload> type() {
        return TYPE;
    }
}

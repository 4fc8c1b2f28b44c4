/*
 * Lists the packs a server offers, sent from server to client. Each PackInfo is encoded field by
 * field, and the list holds at most MAX_PACKS entries. The compact constructor stores an immutable
 * copy, so the list cannot change after the payload is built.
 */
package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import java.util.List;

import me.dortetia.talkingvillagers.TalkingVillagers;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Server -> client: the Talking Villagers packs this server offers.
public record ServerPacksPayload(List<PackInfo> packs) implements CustomPacketPayload {

    /**
     * Caps used by the codecs below; a list or string over its cap fails to encode or decode
     * rather than being cut short.
     */
    public static final int MAX_PACKS = 1024;
    public static final int MAX_NAME = 256;
    public static final int MAX_VERSION = 64;
    public static final int MAX_URL = 2048;

    public static final Type<ServerPacksPayload> TYPE = new Type<>(TalkingVillagers.id("server_packs"));

    public static final StreamCodec<ByteBuf, ServerPacksPayload> STREAM_CODEC =
            ServerPacksPayload.PackInfo.STREAM_CODEC
                    .apply(ByteBufCodecs.list(MAX_PACKS))
                    .map(ServerPacksPayload::new, ServerPacksPayload::packs);

    public ServerPacksPayload {
        // List.copyOf also rejects a null list or a null entry with NullPointerException.
        packs = List.copyOf(packs);
    }

    // One pack offered by the server.
    public record PackInfo(String id, String name, String version, String sha256,
                           long size, boolean downloadable, String url) {

        /**
         * Fields go on the wire in exactly this order, so reordering them breaks compatibility
         * with peers using the old order; size is a VAR_LONG, so small sizes take few bytes.
         */
        public static final StreamCodec<ByteBuf, PackInfo> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.stringUtf8(64), PackInfo::id,
                ByteBufCodecs.stringUtf8(MAX_NAME), PackInfo::name,
                ByteBufCodecs.stringUtf8(MAX_VERSION), PackInfo::version,
                ByteBufCodecs.stringUtf8(64), PackInfo::sha256,
                ByteBufCodecs.VAR_LONG, PackInfo::size,
                ByteBufCodecs.BOOL, PackInfo::downloadable,
                ByteBufCodecs.stringUtf8(MAX_URL), PackInfo::url,
                PackInfo::new);
    }

    @Override
    public Type<ServerPacksPayload> type() {
        return TYPE;
    }
}

/*
 * Carries the set of pack hashes a client holds, from client to server. The codec writes the set
 * as a list of at most 1024 strings of at most 64 characters each. It reads that list back into an
 * immutable set, so duplicate hashes on the wire collapse into one and order is not kept.
 */
package me.dortetia.talkingvillagers.network;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;

import me.dortetia.talkingvillagers.TalkingVillagers;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

// Client -> server: the hashes of the Talking Villagers packs installed on the client.
public record ClientPacksPayload(Set<String> packHashes) implements CustomPacketPayload {

    public static final Type<ClientPacksPayload> TYPE = new Type<>(TalkingVillagers.id("client_packs"));

    public static final StreamCodec<ByteBuf, ClientPacksPayload> STREAM_CODEC =
            ByteBufCodecs.stringUtf8(64)
                    .apply(ByteBufCodecs.list(1024))
                    .map(hashes -> new ClientPacksPayload(Set.copyOf(hashes)), payload -> List.copyOf(payload.packHashes()));

    /**
     * Set.copyOf makes the stored set immutable and throws NullPointerException for a null set or
     * a null element.
     */
    public ClientPacksPayload {
        packHashes = Set.copyOf(packHashes);
    }

    @Override
    public Type<ClientPacksPayload> type() {
        return TYPE;
    }
}

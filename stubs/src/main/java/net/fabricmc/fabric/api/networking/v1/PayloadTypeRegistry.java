// Stand-in for Fabric API's PayloadTypeRegistry: the codec of each payload type, per direction.
package net.fabricmc.fabric.api.networking.v1;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(ServerGamePacketListenerImpl.TO_CLIENT);
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(ServerGamePacketListenerImpl.TO_SERVER);

    private final ServerGamePacketListenerImpl.Wire wire;

    private PayloadTypeRegistry(ServerGamePacketListenerImpl.Wire wire) {
        this.wire = wire;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    /**
     * Registration returns nothing in this stub; Fabric API returns the registered type and codec
     * and throws if the same type is registered twice.
     */
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
        wire.codec(type, codec);
    }
}

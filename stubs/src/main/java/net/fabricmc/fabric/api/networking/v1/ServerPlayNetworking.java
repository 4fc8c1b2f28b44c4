// Stand-in for Fabric API's ServerPlayNetworking, over the in-process payload wire.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    /** Fails when no serverbound codec is registered for the type. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        ServerGamePacketListenerImpl.TO_SERVER.handler(type, (payload, player) -> handler.receive(payload, () -> player));
    }

    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        return player.connection.hasChannel(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        player.connection.sendPayload(payload);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /**
     * Only player() is given in this stub; Fabric API's Context also has server() and
     * responseSender().
     */
    public interface Context {
        ServerPlayer player();
    }
}

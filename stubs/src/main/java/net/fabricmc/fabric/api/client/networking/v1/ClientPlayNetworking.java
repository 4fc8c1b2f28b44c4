// Stand-in for Fabric API's ClientPlayNetworking, over the in-process payload wire.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /** Fails when no clientbound codec is registered for the type. */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        ServerGamePacketListenerImpl.TO_CLIENT.handler(type, (payload, player) -> handler.receive(payload, new Context() { }));
    }

    public static void send(CustomPacketPayload payload) {
        ServerGamePacketListenerImpl.sendToServer(payload);
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
    }
}

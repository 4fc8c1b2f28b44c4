// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection), with an in-process payload wire.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import org.jspecify.annotations.Nullable;

public class ServerGamePacketListenerImpl {
    public static final Wire TO_CLIENT = new Wire(true);
    public static final Wire TO_SERVER = new Wire(false);

    /** The connection of the client that runs in this process. */
    private static @Nullable ServerGamePacketListenerImpl local;
    /** Set while a client handler runs. */
    private static boolean onClient;

    public final ServerPlayer player;
    /** The vanilla packets sent to this player, in order. */
    public final List<Packet<?>> sentPackets = new ArrayList<>();
    private final boolean localClient;

    /**
     * A local client has the mod and its handlers; any other connection is a player who joined
     * without the mod, whose client accepts no payloads.
     */
    public ServerGamePacketListenerImpl(ServerPlayer player, boolean localClient) {
        this.player = player;
        this.localClient = localClient;
        if (localClient) {
            local = this;
        }
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return localClient && TO_CLIENT.handlers.containsKey(type);
    }

    /**
     * Encoded, decoded and handled by the local client right away. Sends made by a client handler
     * are dropped: the real client has no server connections to send them through.
     */
    public void sendPayload(CustomPacketPayload payload) {
        if (localClient && !onClient) {
            TO_CLIENT.deliver(payload, player);
        }
    }

    /** From the local client to the server, handled for that client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        if (local != null) {
            TO_SERVER.deliver(payload, local.player);
        }
    }

    /** One direction of the wire: the codec of each payload type and the receiving side's handlers. */
    public static final class Wire {
        private final Map<CustomPacketPayload.Type<?>, StreamCodec<? super ByteBuf, ?>> codecs = new HashMap<>();
        private final Map<CustomPacketPayload.Type<?>, BiConsumer<?, ServerPlayer>> handlers = new HashMap<>();
        private final boolean toClient;

        private Wire(boolean toClient) {
            this.toClient = toClient;
        }

        public <T extends CustomPacketPayload> void codec(CustomPacketPayload.Type<T> type, StreamCodec<? super ByteBuf, T> codec) {
            codecs.put(type, codec);
        }

        /** The player is the connection's player: the sender, or the receiving client's player. */
        public <T extends CustomPacketPayload> void handler(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerPlayer> handler) {
            if (!codecs.containsKey(type)) {
                throw new IllegalArgumentException("No codec registered for payload type " + type.id());
            }
            handlers.put(type, handler);
        }

        @SuppressWarnings("unchecked")
        private void deliver(CustomPacketPayload payload, ServerPlayer player) {
            BiConsumer<CustomPacketPayload, ServerPlayer> handler =
                    (BiConsumer<CustomPacketPayload, ServerPlayer>) handlers.get(payload.type());
            if (handler == null) {
                return;
            }
            System.out.println("[net] " + (toClient ? "server -> client " : "client -> server ") + payload.type().id());
            StreamCodec<ByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<ByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codecs.get(payload.type());
            ByteBuf buffer = Unpooled.buffer();
            codec.encode(buffer, payload);
            CustomPacketPayload decoded = codec.decode(buffer);
            boolean wasOnClient = onClient;
            onClient = toClient;
            try {
                handler.accept(decoded, player);
            } finally {
                onClient = wasOnClient;
            }
        }
    }
}

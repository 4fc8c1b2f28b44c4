// Stand-in for Minecraft's ServerGamePacketListenerImpl (a player's connection), with an in-process payload wire or a remote client's socket.
package net.minecraft.server.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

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
    /** A client in another process: its socket, the payload types it handles, the entities it was told of. */
    private final @Nullable Connection remote;
    private final Set<String> channels;
    private final Map<Entity, Vec3> tracked = new HashMap<>();

    /**
     * A local client has the mod and its handlers; any other connection is a player who joined
     * without the mod, whose client accepts no payloads.
     */
    public ServerGamePacketListenerImpl(ServerPlayer player, boolean localClient) {
        this.player = player;
        this.localClient = localClient;
        this.remote = null;
        this.channels = Set.of();
        if (localClient) {
            local = this;
        }
    }

    /** A client that joined over the socket, handling the payload types it named when it said hello. */
    public ServerGamePacketListenerImpl(ServerPlayer player, Connection remote, Set<String> channels) {
        this.player = player;
        this.localClient = false;
        this.remote = remote;
        this.channels = channels;
        remote.send('J', buf -> {
            buf.writeInt(player.getId());
            Connection.writeString(buf, player.getName().getString());
            writePos(buf, player.position());
        });
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (remote != null && packet instanceof ClientboundSoundEntityPacket sound) {
            remote.send('S', buf -> {
                Connection.writeString(buf, sound.sound().value().location().toString());
                Connection.writeString(buf, sound.source().name());
                buf.writeInt(sound.id());
                buf.writeFloat(sound.volume());
                buf.writeFloat(sound.pitch());
                buf.writeLong(sound.seed());
            });
        }
    }

    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return remote != null ? channels.contains(type.id().toString()) : localClient && TO_CLIENT.handlers.containsKey(type);
    }

    /**
     * Encoded, decoded and handled by the local client right away. Sends made by a client handler
     * are dropped: the real client has no server connections to send them through.
     */
    public void sendPayload(CustomPacketPayload payload) {
        if (remote != null) {
            TO_CLIENT.send(remote, payload);
        } else if (localClient && !onClient) {
            TO_CLIENT.deliver(payload, player);
        }
    }

    /** A frame from the remote client, on the server thread: its payloads are handled for its player. */
    public void handle(ByteBuf frame) {
        if (frame.readByte() == 'P') {
            TO_SERVER.receive(frame, player);
        }
    }

    /**
     * The host's entity tracker, each tick: tells the remote client of the entities that appeared,
     * moved or left (players aside); gives the ones it starts tracking.
     */
    public List<Entity> track(Iterable<Entity> entities) {
        List<Entity> added = new ArrayList<>();
        if (remote == null) {
            return added;
        }
        for (Entity entity : entities) {
            if (entity instanceof Player || entity.isRemoved()) {
                continue;
            }
            Vec3 last = tracked.put(entity, entity.position());
            if (last == null) {
                added.add(entity);
                remote.send('A', buf -> {
                    buf.writeInt(entity.getId());
                    Connection.writeString(buf, entity.getType().toString());
                    writePos(buf, entity.position());
                });
            } else if (!last.equals(entity.position())) {
                remote.send('M', buf -> {
                    buf.writeInt(entity.getId());
                    writePos(buf, entity.position());
                });
            }
        }
        tracked.keySet().removeIf(entity -> {
            if (!entity.isRemoved()) {
                return false;
            }
            remote.send('R', buf -> buf.writeInt(entity.getId()));
            return true;
        });
        return added;
    }

    /** Closes a remote client's socket. */
    public void disconnect() {
        if (remote != null) {
            remote.close();
        }
    }

    private static void writePos(ByteBuf buf, Vec3 pos) {
        buf.writeDouble(pos.x());
        buf.writeDouble(pos.y());
        buf.writeDouble(pos.z());
    }

    /** From the client in this process to its server: a remote one over the socket, else the local one. */
    public static void sendToServer(CustomPacketPayload payload) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection != null && connection.remote() != null) {
            TO_SERVER.send(connection.remote(), payload);
        } else if (local != null) {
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

        /** The payload types this side handles, which a remote client names when it says hello. */
        public Set<String> channels() {
            return handlers.keySet().stream().map(type -> type.id().toString()).collect(Collectors.toSet());
        }

        /** Encoded with the type's codec into a payload frame: the type's id, then the payload. */
        public void send(Connection connection, CustomPacketPayload payload) {
            connection.send('P', buf -> {
                Connection.writeString(buf, payload.type().id().toString());
                codecOf(payload.type()).encode(buf, payload);
            });
        }

        /** A payload frame from the other process, decoded and handled here (the player is null on a client). */
        public void receive(ByteBuf frame, @Nullable ServerPlayer player) {
            CustomPacketPayload.Type<?> type = new CustomPacketPayload.Type<>(Identifier.parse(Connection.readString(frame)));
            BiConsumer<CustomPacketPayload, ServerPlayer> handler = handlerOf(type);
            if (handler == null) {
                return;
            }
            CustomPacketPayload decoded = codecOf(type).decode(frame);
            System.out.println("[net] " + (toClient ? "server -> client " : "client -> server ") + type.id() + " " + decoded);
            handle(handler, decoded, player);
        }

        private void deliver(CustomPacketPayload payload, ServerPlayer player) {
            BiConsumer<CustomPacketPayload, ServerPlayer> handler = handlerOf(payload.type());
            if (handler == null) {
                return;
            }
            System.out.println("[net] " + (toClient ? "server -> client " : "client -> server ") + payload.type().id());
            StreamCodec<ByteBuf, CustomPacketPayload> codec = codecOf(payload.type());
            ByteBuf buffer = Unpooled.buffer();
            codec.encode(buffer, payload);
            handle(handler, codec.decode(buffer), player);
        }

        @SuppressWarnings("unchecked")
        private StreamCodec<ByteBuf, CustomPacketPayload> codecOf(CustomPacketPayload.Type<?> type) {
            return (StreamCodec<ByteBuf, CustomPacketPayload>) (StreamCodec<?, ?>) codecs.get(type);
        }

        @SuppressWarnings("unchecked")
        private @Nullable BiConsumer<CustomPacketPayload, ServerPlayer> handlerOf(CustomPacketPayload.Type<?> type) {
            return (BiConsumer<CustomPacketPayload, ServerPlayer>) handlers.get(type);
        }

        /** Runs the handler on this wire's side, so that a client handler's own sends are known as such. */
        private void handle(BiConsumer<CustomPacketPayload, ServerPlayer> handler, CustomPacketPayload payload,
                            @Nullable ServerPlayer player) {
            boolean wasOnClient = onClient;
            onClient = toClient;
            try {
                handler.accept(payload, player);
            } finally {
                onClient = wasOnClient;
            }
        }
    }
}

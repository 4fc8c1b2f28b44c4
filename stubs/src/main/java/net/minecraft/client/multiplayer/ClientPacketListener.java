// Stand-in for Minecraft's ClientPacketListener (the client's connection), for compiling and running the mod without the game.
package net.minecraft.client.multiplayer;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Holder;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** One login's connection: to the integrated server (only its identity matters), or to a remote one. */
public class ClientPacketListener {
    private final @Nullable Connection remote;
    private final @Nullable ServerData server;
    /** The vanilla packets a remote server sent, in order. */
    public final List<Packet<?>> receivedPackets = new ArrayList<>();

    public ClientPacketListener() {
        this(null, null);
    }

    public ClientPacketListener(@Nullable Connection remote, @Nullable ServerData server) {
        this.remote = remote;
        this.server = server;
    }

    public @Nullable Connection remote() {
        return remote;
    }

    /** A frame from the remote server, on the client thread. */
    public void handle(ByteBuf frame) {
        Minecraft minecraft = Minecraft.getInstance();
        // Minecraft's client gets packets that its network pipeline has already decoded into typed
        // objects. Here each raw frame starts with one byte read as a kind letter, followed by
        // that kind's fields in a fixed order. Any frame except the 'J' join is dropped unless
        // this listener is the client's current connection.
        char kind = (char) frame.readByte();
        if (kind == 'J') {
            ClientLevel level = new ClientLevel();
            int id = frame.readInt();
            Player player = new Player(level, Connection.readString(frame));
            player.setId(id);
            player.setPos(frame.readDouble(), frame.readDouble(), frame.readDouble());
            level.addEntity(player);
            minecraft.joinServer(server, this, level, player);
        } else if (minecraft.getConnection() != this) {
            return;
        } else if (kind == 'P') {
            ServerGamePacketListenerImpl.TO_CLIENT.receive(frame, null);
        } else if (kind == 'A') {
            int id = frame.readInt();
            Entity entity = type(Connection.readString(frame)).create(minecraft.level);
            entity.setId(id);
            entity.setPos(frame.readDouble(), frame.readDouble(), frame.readDouble());
            minecraft.level.addEntity(entity);
        } else if (kind == 'M') {
            Entity entity = minecraft.level.getEntity(frame.readInt());
            if (entity != null) {
                entity.setPos(frame.readDouble(), frame.readDouble(), frame.readDouble());
            }
        } else if (kind == 'R') {
            minecraft.level.removeEntity(frame.readInt());
        } else if (kind == 'S') {
            ClientboundSoundEntityPacket packet = new ClientboundSoundEntityPacket(
                    Holder.direct(SoundEvent.createVariableRangeEvent(Identifier.parse(Connection.readString(frame)))),
                    SoundSource.valueOf(Connection.readString(frame)), frame.readInt(), frame.readFloat(), frame.readFloat(),
                    frame.readLong());
            receivedPackets.add(packet);
            System.out.println("[net] server -> client sound " + packet.sound().value().location() + " at " + packet.id());
        }
    }

    private static EntityType<?> type(String id) {
        try {
            for (var field : EntityTypes.class.getFields()) {
                if (field.get(null).toString().equals(id)) {
                    return (EntityType<?>) field.get(null);
                }
            }
        } catch (IllegalAccessException ignored) {
        }
        throw new IllegalArgumentException("Unknown entity type " + id);
    }
}

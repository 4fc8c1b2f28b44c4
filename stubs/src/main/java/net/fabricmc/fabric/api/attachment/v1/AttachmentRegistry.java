// Stand-in for Fabric API's AttachmentRegistry: creates attachment types from a builder; saves, copies and syncs their values.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public final class AttachmentRegistry {
    private static final Map<Identifier, AttachmentType<?>> TYPES = new LinkedHashMap<>();

    static {
        ServerGamePacketListenerImpl.TO_CLIENT.codec(SyncPayload.TYPE, SyncPayload.CODEC);
        ServerGamePacketListenerImpl.TO_CLIENT.handler(SyncPayload.TYPE, (payload, player) -> payload.receive());
    }

    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> initializer) {
        AttachmentType<A> type = new AttachmentType<>(id);
        initializer.accept(new Builder<>(type));
        TYPES.put(id, type);
        return type;
    }

    public static final class Builder<A> {
        private final AttachmentType<A> type;

        private Builder(AttachmentType<A> type) {
            this.type = type;
        }

        public Builder<A> persistent(Codec<A> codec) {
            type.persistentCodec = codec;
            return this;
        }

        public Builder<A> copyOnDeath() {
            type.copyOnDeath = true;
            return this;
        }

        public Builder<A> syncWith(StreamCodec<? super ByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            type.syncCodec = codec;
            type.syncPredicate = predicate;
            return this;
        }
    }

    /** The host's save: the persistent values of the target, by attachment id. */
    public static void save(AttachmentTarget target, ValueOutput output) {
        TYPES.values().forEach(type -> store(output, type, target));
    }

    private static <A> void store(ValueOutput output, AttachmentType<A> type, AttachmentTarget target) {
        A value = type.values.get(target);
        if (type.persistentCodec != null && value != null) output.store(type.id.toString(), type.persistentCodec, value);
    }

    /** The host's load: persistent values read back onto a target that is not in a level yet. */
    public static void load(AttachmentTarget target, ValueInput input) {
        for (AttachmentType<?> type : TYPES.values()) read(input, type, target);
    }

    private static <A> void read(ValueInput input, AttachmentType<A> type, AttachmentTarget target) {
        if (type.persistentCodec != null) input.read(type.id.toString(), type.persistentCodec).ifPresent(value -> type.values.put(target, value));
    }

    /** The host's respawn or conversion: the values of copy-on-death types go to the new target. */
    public static void copyOnDeath(AttachmentTarget from, AttachmentTarget to) {
        for (AttachmentType<?> type : TYPES.values()) copy(type, from, to);
    }

    private static <A> void copy(AttachmentType<A> type, AttachmentTarget from, AttachmentTarget to) {
        A value = type.values.get(from);
        if (type.copyOnDeath && value != null) to.setAttached(type, value);
    }

    /** The host's start of tracking: the player gets the target's synced values. */
    public static void onStartTracking(Entity target, ServerPlayer player) {
        for (AttachmentType<?> type : TYPES.values()) send(type, target, player);
    }

    private static <A> void send(AttachmentType<A> type, Entity target, ServerPlayer player) {
        A value = type.values.get(target);
        if (type.syncCodec == null || value == null || !type.syncPredicate.test(target, player)
                || !player.connection.hasChannel(SyncPayload.TYPE)) return;
        ByteBuf buffer = Unpooled.buffer();
        type.syncCodec.encode(buffer, value);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        player.connection.sendPayload(new SyncPayload(target.getId(), type.id.toString(), bytes));
    }

    /** A value set on the server goes to the players tracking the entity: here the players of its level. */
    static void sync(AttachmentTarget target, AttachmentType<?> type) {
        if (type.syncCodec != null && target instanceof Entity entity && entity.level() instanceof ServerLevel level) {
            for (ServerPlayer player : level.players()) send(type, entity, player);
        }
    }

    /** The sync message: the entity, the attachment and its value in the attachment's stream codec. */
    private record SyncPayload(int entityId, String typeId, byte[] value) implements CustomPacketPayload {
        static final Type<SyncPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("fabric", "attachment_sync"));
        static final StreamCodec<ByteBuf, SyncPayload> CODEC = StreamCodec.of((buf, payload) -> {
            ByteBufCodecs.VAR_INT.encode(buf, payload.entityId);
            ByteBufCodecs.stringUtf8(256).encode(buf, payload.typeId);
            ByteBufCodecs.byteArray(1 << 20).encode(buf, payload.value);
        }, buf -> new SyncPayload(ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.stringUtf8(256).decode(buf),
                ByteBufCodecs.byteArray(1 << 20).decode(buf)));

        @Override
        public Type<SyncPayload> type() {
            return TYPE;
        }

        /** On the client: the value is set on the client's entity, which sends nothing back. */
        @SuppressWarnings("unchecked")
        void receive() {
            Minecraft minecraft = Minecraft.getInstance();
            Entity entity = minecraft.level == null ? null : minecraft.level.getEntity(entityId);
            AttachmentType<Object> type = (AttachmentType<Object>) TYPES.get(Identifier.parse(typeId));
            if (entity != null && type != null) {
                type.values.put(entity, type.syncCodec.decode(Unpooled.wrappedBuffer(value)));
            }
        }
    }
}

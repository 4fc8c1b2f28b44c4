// Stand-in for Fabric API's AttachmentRegistry: creates attachment types from a builder.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.function.Consumer;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public final class AttachmentRegistry {
    private AttachmentRegistry() {}

    public static <A> AttachmentType<A> create(Identifier id, Consumer<Builder<A>> initializer) {
        initializer.accept(new Builder<>());
        return new AttachmentType<>();
    }

    /**
     * Options with no effect here: nothing saves, respawns or converts entities in this stand-in, and
     * the client views the server's own entities, so their values need no sync.
     */
    public static final class Builder<A> {
        public Builder<A> persistent(Codec<A> codec) {
            return this;
        }

        public Builder<A> copyOnDeath() {
            return this;
        }

        public Builder<A> syncWith(StreamCodec<? super ByteBuf, A> codec, AttachmentSyncPredicate predicate) {
            return this;
        }
    }
}

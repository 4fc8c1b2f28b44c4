// Stand-in for Fabric API's AttachmentType: the value each target holds for this attachment, and how it is kept.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<A> {
    final Map<AttachmentTarget, A> values = new WeakHashMap<>();
    final Identifier id;
    /** Saved with the target when set. */
    @Nullable Codec<A> persistentCodec;
    boolean copyOnDeath;
    /** Synced to the players tracking the target when set. */
    @Nullable StreamCodec<? super ByteBuf, A> syncCodec;
    AttachmentSyncPredicate syncPredicate = AttachmentSyncPredicate.all();

    AttachmentType(Identifier id) {
        this.id = id;
    }
}

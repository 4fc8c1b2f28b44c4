// Stand-in for Fabric API's AttachmentTarget (implemented by Entity): values kept per target and type.
package net.fabricmc.fabric.api.attachment.v1;

import org.jspecify.annotations.Nullable;

public interface AttachmentTarget {
    default <A> @Nullable A getAttached(AttachmentType<A> type) {
        return type.values.get(this);
    }

    /** Returns the previous value; null removes the attachment. A new value is synced when the type syncs. */
    default <A> @Nullable A setAttached(AttachmentType<A> type, @Nullable A value) {
        if (value == null) return type.values.remove(this);
        A previous = type.values.put(this, value);
        AttachmentRegistry.sync(this, type);
        return previous;
    }
}

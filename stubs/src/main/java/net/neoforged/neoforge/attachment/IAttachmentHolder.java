// Stand-in for NeoForge's IAttachmentHolder (implemented by Entity): values kept per holder and type.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public interface IAttachmentHolder {
    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return Optional.ofNullable(type.get().values.get(this));
    }

    /** Returns the previous value. */
    default <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T data) {
        return type.get().values.put(this, data);
    }
}

// Stand-in for NeoForge's IAttachmentHolder (implemented by Entity): values kept per holder and type.
package net.neoforged.neoforge.attachment;

import java.util.Optional;
import java.util.function.Supplier;

import org.jspecify.annotations.Nullable;

public interface IAttachmentHolder {
    /** Creates and keeps the default value when none is set. */
    default <T> T getData(Supplier<AttachmentType<T>> type) {
        AttachmentType<T> attachment = type.get();
        return attachment.values.computeIfAbsent(this, holder -> attachment.defaultValue.get());
    }

    default <T> Optional<T> getExistingData(Supplier<AttachmentType<T>> type) {
        return Optional.ofNullable(type.get().values.get(this));
    }

    /** Returns the previous value. */
    default <T> @Nullable T setData(Supplier<AttachmentType<T>> type, T data) {
        return type.get().values.put(this, data);
    }
}

// Stand-in for NeoForge's AttachmentType: default value and the value each holder has.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class AttachmentType<T> {
    final Map<IAttachmentHolder, T> values = new WeakHashMap<>();
    final Supplier<T> defaultValue;

    private AttachmentType(Supplier<T> defaultValue) {
        this.defaultValue = defaultValue;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>(defaultValueSupplier);
    }

    public static final class Builder<T> {
        private final Supplier<T> defaultValue;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** No effect: nothing saves entities in this stand-in. */
        public Builder<T> serialize(MapCodec<T> codec) {
            return this;
        }

        /** No effect: nothing respawns or converts in this stand-in. */
        public Builder<T> copyOnDeath() {
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(defaultValue);
        }
    }
}

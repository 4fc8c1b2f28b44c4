// Stand-in for NeoForge's AttachmentType: the value each holder has, and how it is saved and copied.
package net.neoforged.neoforge.attachment;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jspecify.annotations.Nullable;

public final class AttachmentType<T> {
    final Map<IAttachmentHolder, T> values = new WeakHashMap<>();
    private final @Nullable MapCodec<T> serializer;
    private final boolean copyOnDeath;

    private AttachmentType(Builder<T> builder) {
        this.serializer = builder.serializer;
        this.copyOnDeath = builder.copyOnDeath;
    }

    /** The default is not kept: the mod only reads values it has set. */
    public static <T> Builder<T> builder(Supplier<T> defaultValueSupplier) {
        return new Builder<>();
    }

    public static final class Builder<T> {
        private @Nullable MapCodec<T> serializer;
        private boolean copyOnDeath;

        /** Saved with the holder, as an object of the codec's fields. */
        public Builder<T> serialize(MapCodec<T> codec) {
            serializer = codec;
            return this;
        }

        /** Copied when a player respawns or a mob converts. */
        public Builder<T> copyOnDeath() {
            copyOnDeath = true;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }

    private static Map<String, AttachmentType<?>> registered() {
        Map<String, AttachmentType<?>> types = new LinkedHashMap<>();
        DeferredRegister.entries(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).forEach((id, type) -> types.put(id.toString(), (AttachmentType<?>) type));
        return types;
    }

    /** The host's save: the serialized values of the holder, by attachment type id. */
    public static void save(IAttachmentHolder holder, ValueOutput output) {
        registered().forEach((id, type) -> type.store(output, id, holder));
    }

    private void store(ValueOutput output, String id, IAttachmentHolder holder) {
        T value = values.get(holder);
        if (serializer != null && value != null) output.store(id, serializer.codec(), value);
    }

    /** The host's load: serialized values read back onto a holder that is not in a level yet. */
    public static void load(IAttachmentHolder holder, ValueInput input) {
        registered().forEach((id, type) -> type.read(input, id, holder));
    }

    private void read(ValueInput input, String id, IAttachmentHolder holder) {
        if (serializer != null) input.read(id, serializer.codec()).ifPresent(value -> values.put(holder, value));
    }

    /** The host's respawn or conversion: copy-on-death values go to the new holder. */
    public static void copyOnDeath(IAttachmentHolder from, IAttachmentHolder to) {
        registered().values().forEach(type -> type.copy(from, to));
    }

    private void copy(IAttachmentHolder from, IAttachmentHolder to) {
        T value = values.get(from);
        if (copyOnDeath && value != null) values.put(to, value);
    }
}

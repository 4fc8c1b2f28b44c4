// Stand-in for Minecraft's EntityType, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** A kind of entity: its id and how one is created. */
public final class EntityType<T extends Entity> {
    private static final Map<String, EntityType<?>> BY_ID = new HashMap<>();

    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
        BY_ID.put(toString(), this);
    }

    /** A kind by its id, e.g. minecraft:villager; the game's kinds are all known once EntityTypes is loaded. */
    public static Optional<EntityType<?>> byString(String id) {
        Objects.requireNonNull(EntityTypes.PLAYER);
        return Optional.ofNullable(BY_ID.get(id));
    }

    public T create(Level level) {
        return factory.apply(this, level);
    }

    public Component getDescription() {
        return Component.translatable("entity.minecraft." + id);
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}

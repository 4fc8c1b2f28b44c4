// Stand-in for Minecraft's EntityType, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import java.util.function.BiFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;

/** A kind of entity: its id and how one is created. */
public final class EntityType<T extends Entity> {
    private final String id;
    private final BiFunction<EntityType<T>, Level, T> factory;

    public EntityType(String id, BiFunction<EntityType<T>, Level, T> factory) {
        this.id = id;
        this.factory = factory;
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

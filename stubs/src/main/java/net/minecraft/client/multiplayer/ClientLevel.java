// Stand-in for Minecraft's ClientLevel, for compiling and running the mod without the game.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * The client's view of a level: the integrated server's own level and its entities, or the
 * entities a remote server's connection announced.
 */
public class ClientLevel extends Level {
    private final @Nullable ServerLevel level;

    public ClientLevel(ServerLevel level) {
        super(true);
        this.level = level;
    }

    /** A remote server's level, filled by its connection. */
    public ClientLevel() {
        super(true);
        this.level = null;
    }

    @Override
    public Iterable<Entity> getAllEntities() {
        return level != null ? level.getAllEntities() : entities;
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(int id) {
        entities.removeIf(entity -> entity.getId() == id);
    }
}

// Stand-in for Minecraft's ClientLevel, for compiling and running the mod without the game.
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/** The client's view of a level: here the integrated server's own level and its entities. */
public class ClientLevel {
    private final ServerLevel level;

    public ClientLevel(ServerLevel level) {
        this.level = level;
    }

    public @Nullable Entity getEntity(int id) {
        return level.getEntity(id);
    }
}

// Stand-in for Minecraft's ValueInput (an entity's saved values being read), for compiling and running the mod without the game.
package net.minecraft.world.level.storage;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    float getFloatOr(String key, float fallback);
}

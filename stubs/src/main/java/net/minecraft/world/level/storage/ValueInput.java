// Stand-in for Minecraft's ValueInput (an entity's saved values being read), for compiling and running the mod without the game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import java.util.Optional;

public interface ValueInput {
    Optional<String> getString(String key);

    float getFloatOr(String key, float fallback);

    int getIntOr(String key, int fallback);

    /** Empty when the key is missing or its value does not decode. */
    <T> Optional<T> read(String key, Codec<T> codec);

    Optional<ValueInput> child(String key);
}

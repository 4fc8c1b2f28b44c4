// Stand-in for Minecraft's ValueOutput (an entity's values being saved), for running the mod without the game.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

public interface ValueOutput {
    void putString(String key, String value);

    void putFloat(String key, float value);

    void putInt(String key, int value);

    /** A value that does not encode is left out. */
    <T> void store(String key, Codec<T> codec, T value);

    /** A new object under the key. */
    ValueOutput child(String key);
}

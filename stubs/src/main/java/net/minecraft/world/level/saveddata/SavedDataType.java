// Stand-in for Minecraft's SavedDataType, for compiling and running the mod without the game.
package net.minecraft.world.level.saveddata;

import java.util.function.Supplier;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;

/** How a kind of saved data is named, created fresh and encoded; no data fixing here. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
                                                 Object dataFixType) {
}

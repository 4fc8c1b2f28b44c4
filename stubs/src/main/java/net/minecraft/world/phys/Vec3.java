// Stand-in for Minecraft's Vec3 (a position), for compiling and running the mod without the game.
package net.minecraft.world.phys;

import net.minecraft.core.Position;

public record Vec3(double x, double y, double z) implements Position {
}

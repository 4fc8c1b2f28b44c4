// Stand-in for Minecraft's BlockPos: the integer coordinates of a block.
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {

    /** The block the point lies in. */
    public static BlockPos containing(Position position) {
        return new BlockPos((int) Math.floor(position.x()), (int) Math.floor(position.y()), (int) Math.floor(position.z()));
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public String toShortString() {
        return x + ", " + y + ", " + z;
    }
}

// Stand-in for Minecraft's BlockPosArgument: three block coordinates, absolute or ~ relative to the source.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class BlockPosArgument implements ArgumentType<BlockPosArgument.Coordinates> {

    /** Each axis is an absolute value or an offset from the source's position. */
    public record Coordinates(double[] values, boolean[] relative) {
        BlockPos resolve(Vec3 origin) {
            return BlockPos.containing(new Vec3(
                    values[0] + (relative[0] ? origin.x() : 0),
                    values[1] + (relative[1] ? origin.y() : 0),
                    values[2] + (relative[2] ? origin.z() : 0)));
        }
    }

    public static BlockPosArgument blockPos() {
        return new BlockPosArgument();
    }

    public static BlockPos getBlockPos(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    /** Absolute values are whole numbers; a relative one may carry a decimal offset (~ alone is 0). */
    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw reader.error("Incomplete (expected 3 coordinates)");
                }
                reader.skip();
            }
            if (!reader.canRead()) throw reader.error("Expected coordinate");
            // A ^ local coordinate, which the game accepts, is not read here and fails with an
            // integer error.
            relative[axis] = reader.peek() == '~';
            if (relative[axis]) {
                reader.skip();
                values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0;
            } else {
                values[axis] = reader.readInt();
            }
        }
        return new Coordinates(values, relative);
    }
}

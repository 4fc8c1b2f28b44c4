// Stand-in for Brigadier's FloatArgumentType: a decimal number with a lower bound.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;

    private FloatArgumentType(float minimum) {
        this.minimum = minimum;
    }

    public static FloatArgumentType floatArg(float min) {
        return new FloatArgumentType(min);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, Float.class);
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float value = (float) reader.readDouble();
        // Only the minimum is checked. Brigadier's floatArg(min) also rejects values above
        // Float.MAX_VALUE, so a 40-digit number, which reads as infinity, fails there.
        if (value < minimum) {
            reader.setCursor(start);
            throw reader.error("Float must not be less than " + minimum + ", found " + value);
        }
        return value;
    }
}

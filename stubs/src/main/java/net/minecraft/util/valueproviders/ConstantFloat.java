// Stand-in for Minecraft's ConstantFloat: a float provider that always gives the same value.
package net.minecraft.util.valueproviders;

public record ConstantFloat(float value) {

    public static ConstantFloat of(float value) {
        return new ConstantFloat(value);
    }
}

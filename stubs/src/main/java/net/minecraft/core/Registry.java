// Stand-in for Minecraft's Registry: the game's table of entries of one kind.
package net.minecraft.core;

public class Registry<T> {

    /** Entries here are not keyed, so a value is wrapped as a direct holder. */
    public Holder<T> wrapAsHolder(T value) {
        return Holder.direct(value);
    }
}

// Stand-in for Minecraft's NarratableEntry, for compiling and running the mod without the game.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}

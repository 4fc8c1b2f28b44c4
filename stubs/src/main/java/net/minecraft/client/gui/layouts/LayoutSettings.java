// Stand-in for Minecraft's LayoutSettings, for compiling and running the mod without the game.
package net.minecraft.client.gui.layouts;

/** Cell alignment; nothing is positioned for drawing on this host. */
public class LayoutSettings {
    public LayoutSettings alignHorizontallyCenter() {
        return this;
    }
}

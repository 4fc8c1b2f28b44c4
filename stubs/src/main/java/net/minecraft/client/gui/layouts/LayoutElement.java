// Stand-in for Minecraft's LayoutElement, for compiling and running the mod without the game.
package net.minecraft.client.gui.layouts;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;

/** A widget or a layout; layouts hand their widgets to the screen. */
public interface LayoutElement {
    void visitWidgets(Consumer<AbstractWidget> visitor);
}

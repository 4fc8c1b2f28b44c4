// Stand-in for Minecraft's GuiEventListener, for compiling and running the mod without the game.
package net.minecraft.client.gui.components.events;

/** Something that takes input; input is given to widgets through their own methods here. */
public interface GuiEventListener {
}

// Stand-in for Minecraft's GenericMessageScreen, for compiling and running the mod without the game.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** Shows only its title. */
public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component title) {
        super(title);
    }
}

// Stand-in for Minecraft's AlertScreen, for compiling and running the mod without the game.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** A message with one button that runs the callback. */
public class AlertScreen extends Screen {
    private final Runnable callback;
    private final Component message;

    public AlertScreen(Runnable callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(new MultiLineTextWidget(message, font));
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> callback.run()).build());
    }
}

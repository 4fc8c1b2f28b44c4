// Stand-in for Minecraft's ConfirmScreen, for compiling and running the mod without the game.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.network.chat.Component;

/** A question with yes and no buttons; the callback gets the answer. */
public class ConfirmScreen extends Screen {
    protected final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    @Override
    protected void init() {
        addRenderableWidget(new MultiLineTextWidget(message, font));
        addRenderableWidget(Button.builder(Component.translatable("gui.yes"), button -> callback.accept(true)).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.no"), button -> callback.accept(false)).build());
    }
}

// Stand-in for Minecraft's Gui (screen and toast holder), for compiling and running the mod without the game.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

public class Gui {
    /** The GUI-scaled size of the default 854x480 window. */
    private static final int WIDTH = 427;
    private static final int HEIGHT = 240;

    private final ToastManager toastManager = new ToastManager();
    private @Nullable Screen screen;

    public @Nullable Screen screen() {
        return screen;
    }

    public void setScreen(@Nullable Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(WIDTH, HEIGHT);
        }
    }

    public ToastManager toastManager() {
        return toastManager;
    }
}

// Stand-in for Minecraft's ToastManager, for compiling and running the mod without the game.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/** Keeps the toasts shown; with no window each one is printed instead of drawn. */
public class ToastManager {
    private final List<SystemToast> toasts = new ArrayList<>();

    public void addToast(SystemToast toast) {
        toasts.add(toast);
        show(toast);
    }

    public @Nullable SystemToast getToast(SystemToast.SystemToastId id) {
        for (SystemToast toast : toasts) {
            if (toast.id() == id) {
                return toast;
            }
        }
        return null;
    }

    void show(SystemToast toast) {
        System.out.println("[toast] " + toast.title().getString()
                + (toast.message() == null ? "" : " - " + toast.message().getString()));
    }
}

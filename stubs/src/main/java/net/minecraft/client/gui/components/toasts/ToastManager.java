// Stand-in for Minecraft's ToastManager, for compiling and running the mod without the game.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps the toasts shown; with no window each one is logged instead of drawn. */
public class ToastManager {
    private static final Logger LOG = LoggerFactory.getLogger("Toast");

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
        LOG.info("{}{}", toast.title().getString(),
                toast.message() == null ? "" : " - " + toast.message().getString());
    }
}

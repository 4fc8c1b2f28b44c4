// Stand-in for Minecraft's SystemToast, for compiling and running the mod without the game.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class SystemToast {
    private final SystemToastId id;
    private Component title;
    private @Nullable Component message;

    public SystemToast(SystemToastId id, Component title, @Nullable Component message) {
        this.id = id;
        this.title = title;
        this.message = message;
    }

    public static void add(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        manager.addToast(new SystemToast(id, title, message));
    }

    /** Replaces the text of the shown toast with this id, or shows a new one. */
    public static void addOrUpdate(ToastManager manager, SystemToastId id, Component title, @Nullable Component message) {
        // This stub's ToastManager never removes a toast, so any earlier toast with this id is
        // found and updated; in Minecraft a toast leaves after its display time, and a new one is
        // added then.
        SystemToast toast = manager.getToast(id);
        if (toast == null) {
            add(manager, id, title, message);
        } else {
            toast.title = title;
            toast.message = message;
            manager.show(toast);
        }
    }

    public SystemToastId id() {
        return id;
    }

    public Component title() {
        return title;
    }

    public @Nullable Component message() {
        return message;
    }

    public static class SystemToastId {
        public static final SystemToastId PACK_LOAD_FAILURE = new SystemToastId(5000L);

        final long displayTime;

        public SystemToastId(long displayTime) {
            this.displayTime = displayTime;
        }
    }
}

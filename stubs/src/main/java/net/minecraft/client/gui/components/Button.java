// Stand-in for Minecraft's Button, for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

public class Button extends AbstractWidget {
    private final OnPress onPress;

    protected Button(int width, Component message, OnPress onPress) {
        super(0, 0, width, 20, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    /** A click (the host's input) runs the button's callback. */
    public void onPress() {
        // The active flag is not checked here, so a press on an inactive button still runs the
        // callback; in Minecraft a click on an inactive widget is ignored.
        onPress.onPress(this);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int width = 150;
        private @Nullable Tooltip tooltip;

        Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder tooltip(@Nullable Tooltip tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Button build() {
            Button button = new Button(width, message, onPress);
            button.setTooltip(tooltip);
            return button;
        }
    }
}

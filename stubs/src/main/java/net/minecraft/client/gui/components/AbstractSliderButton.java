// Stand-in for Minecraft's AbstractSliderButton, for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider over 0..1; moving it applies the value and updates the label. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** A drag (the host's input) to the given position. */
    public void setValue(double position) {
        double old = value;
        value = Math.clamp(position, 0.0, 1.0);
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }
}

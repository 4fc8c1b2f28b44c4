// Stand-in for Minecraft's CycleButton, for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A button that steps through a list of values; each press moves to the next and reports it. */
public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final @Nullable Function<T, Tooltip> tooltipSupplier;
    private final boolean displayOnlyValue;
    private final OnValueChange<T> onValueChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component name, Builder<T> builder,
                        OnValueChange<T> onValueChange) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = builder.values;
        this.valueStringifier = builder.valueStringifier;
        this.tooltipSupplier = builder.tooltipSupplier;
        this.displayOnlyValue = builder.displayOnlyValue;
        this.onValueChange = onValueChange;
        setValue(builder.initialValue);
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier, T initialValue) {
        return new Builder<>(valueStringifier, initialValue);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(on -> Component.translatable(on ? "options.on" : "options.off"), initialValue)
                .withValues(true, false);
    }

    public void setValue(T value) {
        this.value = value;
        Component text = valueStringifier.apply(value);
        setMessage(displayOnlyValue ? text : name.copy().append(": ").append(text));
        if (tooltipSupplier != null) {
            setTooltip(tooltipSupplier.apply(value));
        }
    }

    /** A click (the host's input) moves to the next value. */
    public void onPress() {
        // As with Button, active is not checked, so an inactive button still cycles and reports
        // the new value; Minecraft ignores clicks on an inactive widget.
        int index = values.indexOf(value);
        setValue(values.get((index + 1) % values.size()));
        onValueChange.onValueChange(this, value);
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final T initialValue;
        private List<T> values = List.of();
        private @Nullable Function<T, Tooltip> tooltipSupplier;
        private boolean displayOnlyValue;

        Builder(Function<T, Component> valueStringifier, T initialValue) {
            this.valueStringifier = valueStringifier;
            this.initialValue = initialValue;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withTooltip(Function<T, Tooltip> tooltipSupplier) {
            this.tooltipSupplier = tooltipSupplier;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            displayOnlyValue = true;
            return this;
        }

        /**
         * Minecraft's create throws IllegalStateException when no values were given; this stub
         * does not check, so with an empty list the first press fails with an ArithmeticException
         * from the modulo by zero.
         */
        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            return new CycleButton<>(x, y, width, height, name, this, onValueChange);
        }
    }
}

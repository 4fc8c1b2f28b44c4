// Stand-in for Minecraft's EditBox (text field), for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.jspecify.annotations.Nullable;

/** Holds the text (at most maxLength characters) and tells the responder of each change. */
public class EditBox extends AbstractWidget {
    public static final Style SEARCH_HINT_STYLE = Style.EMPTY.withColor(ChatFormatting.GRAY).withItalic(true);

    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;
    private @Nullable Component hint;
    private @Nullable Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public String getValue() {
        return value;
    }

    /**
     * This stub checks no text filter and moves no cursor; Minecraft's EditBox skips text its
     * filter rejects and moves the cursor to the end.
     */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) {
            responder.accept(value);
        }
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}

// Stand-in for Minecraft's MultiLineTextWidget, for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class MultiLineTextWidget extends AbstractWidget {
    public MultiLineTextWidget(Component message, Font font) {
        super(0, 0, font.width(message.getString()), font.lineHeight, message);
    }

    public MultiLineTextWidget setMaxWidth(int maxWidth) {
        width = Math.min(width, maxWidth);
        return this;
    }

    public MultiLineTextWidget setCentered(boolean centered) {
        return this;
    }
}

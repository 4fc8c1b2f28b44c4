// Stand-in for Minecraft's Font, for compiling and running the mod without the game.
package net.minecraft.client.gui;

/** Measures text as if every character were 6 pixels wide; nothing is drawn. */
public class Font {
    private static final int CHAR_WIDTH = 6;

    public final int lineHeight = 9;

    public int width(String text) {
        return text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth / CHAR_WIDTH);
        return chars >= text.codePointCount(0, text.length()) ? text
                : text.substring(0, text.offsetByCodePoints(0, chars));
    }
}

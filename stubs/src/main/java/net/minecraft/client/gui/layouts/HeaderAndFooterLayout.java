// Stand-in for Minecraft's HeaderAndFooterLayout, for compiling and running the mod without the game.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Header, contents and footer of a screen; the contents take the height left between them. */
public class HeaderAndFooterLayout implements LayoutElement {
    private static final int DEFAULT_HEIGHT = 33;

    private final Screen screen;
    private final int headerHeight;
    private final int footerHeight;
    private final List<LayoutElement> header = new ArrayList<>();
    private final List<LayoutElement> contents = new ArrayList<>();
    private final List<LayoutElement> footer = new ArrayList<>();

    public HeaderAndFooterLayout(Screen screen) {
        this(screen, DEFAULT_HEIGHT, DEFAULT_HEIGHT);
    }

    public HeaderAndFooterLayout(Screen screen, int headerHeight, int footerHeight) {
        this.screen = screen;
        this.headerHeight = headerHeight;
        this.footerHeight = footerHeight;
    }

    public <T extends LayoutElement> T addToHeader(T child) {
        header.add(child);
        return child;
    }

    public <T extends LayoutElement> T addToContents(T child) {
        contents.add(child);
        return child;
    }

    public <T extends LayoutElement> T addToFooter(T child) {
        footer.add(child);
        return child;
    }

    public StringWidget addTitleHeader(Component title, Font font) {
        return addToHeader(new StringWidget(title, font));
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public int getContentHeight() {
        return screen.height - headerHeight - footerHeight;
    }

    /** Nothing is drawn here, so there is nothing to place. */
    public void arrangeElements() {
    }

    @Override
    public void visitWidgets(Consumer<AbstractWidget> visitor) {
        header.forEach(child -> child.visitWidgets(visitor));
        contents.forEach(child -> child.visitWidgets(visitor));
        footer.forEach(child -> child.visitWidgets(visitor));
    }
}

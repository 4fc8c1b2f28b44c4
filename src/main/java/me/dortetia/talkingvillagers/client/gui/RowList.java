package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ContainerObjectSelectionList;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A {@link ContainerObjectSelectionList} whose rows carry several lines of text, an optional
 * icon and widgets on the right - a voice pack row with [play] [toggle] fits none of the
 * existing entry classes cleanly.
 */
public class RowList extends ContainerObjectSelectionList<RowList.Row> {
    public static final int TEXT_ROW_HEIGHT = 12;
    public static final int WIDGET_ROW_HEIGHT = 24;
    public static final int ICON_ROW_HEIGHT = 36;

    /** On wide screens rows stay readable instead of smearing across the whole width. */
    private static final int MAX_ROW_WIDTH = 420;
    private static final int GRAY = 0xFFA0A0A0;

    public RowList(Minecraft minecraft, int width, int height, int y) {
        // The item height is only a default; setRows gives each row its own height.
        super(minecraft, width, height, y, WIDGET_ROW_HEIGHT);
        // Short lists start at the top instead of floating in the middle.
        this.centerListVertically = false;
    }

    public void setRows(List<Row> rows) {
        clearEntries();
        rows.forEach(row -> addEntry(row, row.height()));
        // A new row set always starts scrolled to the top.
        setScrollAmount(0);
    }

    @Override
    public int getRowWidth() {
        // 12 pixels of margin per side, e.g. width 300 gives 276, and width 1000 is capped at 420.
        return Math.min(MAX_ROW_WIDTH, width - 24);
    }

    /** One row: an optional preview icon, lines of text and widgets on the right. */
    public static class Row extends ContainerObjectSelectionList.Entry<Row> {
        private final Font font;
        private final @Nullable Identifier icon;
        private final List<Component> lines;
        private final List<Integer> colors;
        private final List<AbstractWidget> widgets;
        private final boolean centered;
        private final int height;

        private Row(Font font, @Nullable Identifier icon, List<Component> lines, List<Integer> colors,
                    List<AbstractWidget> widgets, boolean centered, int height) {
            this.font = font;
            this.icon = icon;
            this.lines = lines;
            this.colors = colors;
            this.widgets = widgets;
            this.centered = centered;
            this.height = height;
        }

        public int height() {return height;}

        @Override
        public void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick) {
            // Widgets right-aligned, text stretches to the remaining space
            int right = getContentRight();
            // Walks backwards so the last added widget sits rightmost, 4 pixels apart. With right
            // = 400 and widths 20, 56, 50, the widgets land at x = 266, 290 and 350.
            for (int i = widgets.size() - 1; i >= 0; i--) {
                AbstractWidget widget = widgets.get(i);
                right -= widget.getWidth();
                // Positions are recomputed each frame because the row moves while scrolling.
                widget.setPosition(right, getContentYMiddle() - widget.getHeight() / 2);
                widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
                right -= 4;
            }

            int x = getContentX();
            if (icon != null) {
                graphics.blit(RenderPipelines.GUI_TEXTURED, icon, x, getContentY(), 0, 0, 32, 32, 32, 32);
                // 32 pixels of icon plus a 4-pixel gap.
                x += 36;
            }
            // After the loop, right already includes the gap left of the first widget; 4 more keep
            // text off it.
            int textWidth = right - x - 4;
            int lineHeight = font.lineHeight + 2;
            // Centres the block without the trailing 2-pixel gap, e.g. line height 9 gives 11 per
            // line, and three lines span 31.
            int y = getContentYMiddle() - (lines.size() * lineHeight - 2) / 2;
            for (int i = 0; i < lines.size(); i++) {
                Component line = lines.get(i);
                if (centered)
                    graphics.centeredText(font, line, getContentXMiddle(), y, colors.get(i));
                else {
                    // Long lines are truncated with "…" instead of smearing across the toggle:
                    // hovering over a truncated line shows the complete text.
                    String text = line.getString();
                    // The ellipsis width is reserved first so the shortened text plus "…" still
                    // fits.
                    String fitted = font.width(text) > textWidth
                            ? font.plainSubstrByWidth(text, textWidth - font.width("…")) + "…" : null;
                    if (fitted == null) graphics.text(font, line, x, y, colors.get(i));
                    else {
                        graphics.text(font, fitted, x, y, colors.get(i));
                        // Tooltips only for truncated lines, and only while hovering over the text
                        // area.
                        if (mouseX >= x && mouseX < x + textWidth && mouseY >= y && mouseY < y + font.lineHeight)
                            graphics.setTooltipForNextFrame(line, mouseX, mouseY);
                    }
                }
                y += lineHeight;
            }
        }

        /**
         * Exposing the widgets lets clicks and narration reach the buttons.
         */
        @Override public List<? extends GuiEventListener> children() {return widgets;}
        @Override public List<? extends NarratableEntry> narratables() {return widgets;}
    }

    /** Row recipe: text lines top to bottom, widgets left to right at the right edge. */
    public static final class RowBuilder {
        private final Font font;
        private @Nullable Identifier icon;
        private final List<Component> lines = new ArrayList<>();
        private final List<Integer> colors = new ArrayList<>();
        private final List<AbstractWidget> widgets = new ArrayList<>();
        private boolean centered;

        public RowBuilder(Font font) {this.font = font;}

        /** Draws a 32x32 preview icon left of the text - the row is at least 36 pixels high then. */
        public RowBuilder icon(Identifier icon) {
            this.icon = icon;
            return this;
        }

        public RowBuilder line(Component text) {return line(text, 0xFFFFFFFF);}
        public RowBuilder secondary(Component text) {return line(text, GRAY);}

        public RowBuilder line(Component text, int color) {
            lines.add(text);
            colors.add(color);
            return this;
        }

        public RowBuilder widget(AbstractWidget widget) {
            widgets.add(widget);
            return this;
        }

        /** Centers the text lines in the row. */
        public RowBuilder centered() {
            centered = true;
            return this;
        }

        public Row build() {
            // 2 pixels of padding, e.g. three lines at line height 9 give 35, and with an icon the
            // row becomes max(35, 36) = 36.
            int textHeight = lines.size() * (font.lineHeight + 2) + 2;
            int height = Math.max(textHeight, icon != null ? ICON_ROW_HEIGHT
                    : widgets.isEmpty() ? TEXT_ROW_HEIGHT : WIDGET_ROW_HEIGHT);
            // Copies keep later builder calls from changing a built row.
            return new Row(font, icon, List.copyOf(lines), List.copyOf(colors), List.copyOf(widgets), centered, height);
        }
    }
}

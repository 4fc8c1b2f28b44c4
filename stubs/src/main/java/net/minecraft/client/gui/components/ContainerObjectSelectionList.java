// Stand-in for Minecraft's ContainerObjectSelectionList (scrolling list of rows), for compiling and running the mod without the game.
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;

/** Keeps its rows stacked top to bottom and a scroll amount limited to the rows' height. */
public abstract class ContainerObjectSelectionList<E extends ContainerObjectSelectionList.Entry<E>> extends AbstractWidget {
    protected boolean centerListVertically = true;
    private final List<E> entries = new ArrayList<>();
    private int contentHeight;
    private double scrollAmount;

    /**
     * The minecraft and itemHeight arguments are ignored here, and each row's height comes from
     * addEntry instead, whereas Minecraft's list keeps itemHeight as its default row height.
     */
    protected ContainerObjectSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        super(0, y, width, height, Component.empty());
    }

    public List<E> children() {
        return entries;
    }

    protected void clearEntries() {
        entries.clear();
        contentHeight = 0;
    }

    protected int addEntry(E entry, int height) {
        entry.x = x + width / 2 - getRowWidth() / 2;
        entry.y = y + contentHeight;
        entry.width = getRowWidth();
        entry.height = height;
        entries.add(entry);
        contentHeight += height;
        return entries.size() - 1;
    }

    public int getRowWidth() {
        return 220;
    }

    public double scrollAmount() {
        return scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        this.scrollAmount = Math.clamp(scrollAmount, 0.0, Math.max(0, contentHeight - height));
    }

    /**
     * Only the list's bounds change: rows already added keep the x and y set in addEntry, and
     * setScrollAmount does not move them either, whereas Minecraft's list places its rows from its
     * current position and scroll.
     */
    public void updateSizeAndPosition(int width, int height, int y) {
        this.width = width;
        this.height = height;
        this.y = y;
    }

    /** One row; the list sets its bounds. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        int x;
        int y;
        int width;
        int height;

        public abstract List<? extends GuiEventListener> children();

        public abstract List<? extends NarratableEntry> narratables();

        public abstract void extractContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float partialTick);

        public int getContentX() {
            return x;
        }

        public int getContentY() {
            return y;
        }

        public int getContentRight() {
            return x + width;
        }

        public int getContentXMiddle() {
            return x + width / 2;
        }

        public int getContentYMiddle() {
            return y + height / 2;
        }
    }
}

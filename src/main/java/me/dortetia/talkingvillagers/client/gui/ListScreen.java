/*
 * Base for screens that show a scrollable RowList filled by the subclass's rows(). It can add a
 * search box in the header and always adds a Back button that stops preview sounds before
 * returning to the parent. The search text is stored lower-cased and trimmed, and every change
 * rebuilds the rows, so subclasses filter through query() or matches(). refresh rebuilds the rows
 * while keeping the scroll position.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.List;
import java.util.Locale;

import me.dortetia.talkingvillagers.client.PreviewSounds;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** A {@link RowList} screen, optionally searchable, with a Back button in the footer. */
public abstract class ListScreen extends Screen {
    protected final Screen parent;
    protected HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    /**
     * Null until init has run, which is why refresh and repositionElements check it.
     */
    protected @Nullable RowList list;
    private @Nullable EditBox search;
    /**
     * Kept across re-inits, so a resize restores the typed search.
     */
    private String query = "";

    protected ListScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    /** Subclasses rebuild their rows, filtered by {@link #query()}. */
    protected abstract List<RowList.Row> rows();

    protected boolean searchable() {
        return false;
    }

    protected String query() {
        return query;
    }

    /** Whether any of the texts matches the current search. */
    protected boolean matches(String... texts) {
        // An empty query matches everything, even a call with no texts.
        if (query.isEmpty()) {
            return true;
        }
        for (String text : texts) {
            // Null entries are skipped; the query is already lower-case, so the comparison ignores
            // case.
            if (text != null && text.toLowerCase(Locale.ROOT).contains(query)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void init() {
        if (searchable()) {
            // A 48-pixel header fits the title and the search box stacked.
            layout = new HeaderAndFooterLayout(this, 48, 33);
            LinearLayout header = layout.addToHeader(LinearLayout.vertical().spacing(4));
            header.defaultCellSetting().alignHorizontallyCenter();
            header.addChild(new StringWidget(title, font));
            search = header.addChild(new EditBox(font, 0, 0, 200, 15, GuiTexts.key("packs.search")));
            search.setHint(GuiTexts.key("packs.search").copy().withStyle(EditBox.SEARCH_HINT_STYLE));
            // Set before the responder is attached, so restoring the query does not rebuild rows
            // before list exists.
            search.setValue(query);
            search.setResponder(value -> {
                query = value.toLowerCase(Locale.ROOT).trim();
                list.setRows(rows());
            });
        } else {
            layout = new HeaderAndFooterLayout(this);
            layout.addTitleHeader(title, font);
        }
        // The list gets the content height and starts below the header; repositionElements resizes
        // it afterwards.
        list = layout.addToContents(new RowList(minecraft, width, layout.getContentHeight(), layout.getHeaderHeight()));
        layout.addToFooter(Button.builder(CommonComponents.GUI_BACK, button -> onClose()).width(200).build());
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
        // Rows are built last, once the layout and the list exist.
        refresh();
    }

    protected void refresh() {
        if (list != null) {
            // Saved and restored so rebuilding the rows does not jump back to the top.
            double scroll = list.scrollAmount();
            list.setRows(rows());
            list.setScrollAmount(scroll);
        }
    }

    @Override
    protected void setInitialFocus() {
        if (search != null) {
            // Focus goes to the search box so that typing filters at once.
            setInitialFocus(search);
        } else {
            super.setInitialFocus();
        }
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
        if (list != null) {
            list.updateSizeAndPosition(width, layout.getContentHeight(), layout.getHeaderHeight());
        }
    }

    @Override
    public void onClose() {
        // Stops any preview still playing when leaving the list.
        PreviewSounds.stop();
        minecraft.gui.setScreen(parent);
    }
}

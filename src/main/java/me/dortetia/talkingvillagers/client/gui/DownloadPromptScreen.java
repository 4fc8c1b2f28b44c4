/*
 * Shows the server's voice packs with their sizes and lets the player accept the download, decline
 * it, or accept and remember the choice when a server key is known. Up to six packs are listed by
 * name, version and size, followed by a count of the rest. The accept button shows the total size
 * of all packs. Accepting hands the list to PackDownloads before closing, while declining only
 * closes.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.List;

import me.dortetia.talkingvillagers.client.PackDownloads;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Asks whether the server's voice packs should be downloaded. */
public class DownloadPromptScreen extends Screen {
    private final List<ServerPacksPayload.PackInfo> packs;
    private HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);

    public DownloadPromptScreen(List<ServerPacksPayload.PackInfo> packs) {
        super(GuiTexts.key("download.title"));
        // Copied so the screen keeps the list as it was when the prompt opened.
        this.packs = List.copyOf(packs);
    }

    @Override
    protected void init() {
        // The 60-pixel footer holds the button row plus the optional full-width button below it.
        layout = new HeaderAndFooterLayout(this, 33, 60);
        layout.addTitleHeader(title, font);
        LinearLayout content = layout.addToContents(LinearLayout.vertical().spacing(4));
        content.defaultCellSetting().alignHorizontallyCenter();
        // Message width is capped at 360 and kept 20 pixels from each edge on narrow screens.
        content.addChild(new MultiLineTextWidget(GuiTexts.key("download.message"), font).setMaxWidth(Math.min(width - 40, 360)).setCentered(true));
        long total = 0L;
        // Only the first six packs get a row; with nine packs, six rows appear and the "more" line
        // reports 3.
        for (ServerPacksPayload.PackInfo pack : packs.subList(0, Math.min(packs.size(), 6))) {
            content.addChild(new StringWidget(Component.literal(pack.name() + " " + pack.version() + " (").append(GuiTexts.size(pack.size())).append(")").withStyle(ChatFormatting.GRAY), font));
        }
        // The sum covers every pack, including those not listed, so the accept button shows the
        // full download size.
        for (ServerPacksPayload.PackInfo pack : packs) {
            total += pack.size();
        }
        if (packs.size() > 6) {
            content.addChild(new StringWidget(GuiTexts.key("download.more", packs.size() - 6).copy().withStyle(ChatFormatting.GRAY), font));
        }
        LinearLayout footer = layout.addToFooter(LinearLayout.vertical().spacing(4));
        footer.defaultCellSetting().alignHorizontallyCenter();
        LinearLayout row = footer.addChild(LinearLayout.horizontal().spacing(8));
        row.addChild(Button.builder(GuiTexts.key("download.yes", GuiTexts.size(total)), button -> answer(true, false)).width(150).build());
        row.addChild(Button.builder(GuiTexts.key("download.no"), button -> onClose()).width(150).build());
        // The remember option appears only when PackDownloads has a non-empty server key.
        if (!PackDownloads.serverKey().isEmpty()) {
            // 308 spans both 150-wide buttons plus the 8-pixel gap between them.
            footer.addChild(Button.builder(GuiTexts.key("download.always"), button -> answer(true, true)).width(308).build());
        }
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
    }

    private void answer(boolean download, boolean always) {
        if (download) {
            // always tells PackDownloads whether to remember the acceptance; declining never
            // reaches this method.
            PackDownloads.accept(packs, always);
        }
        onClose();
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
    }
}

package me.dortetia.talkingvillagers.client.gui;

import java.net.URI;
import java.util.List;

import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;

/** The link to the feedback survey, shown in beta versions of the mod. */
final class Feedback {
    static final URI SURVEY = URI.create("https://survey.example/feedback");

    private Feedback() {
    }

    /** Adds the feedback row when the mod version is marked as beta. */
    static void addRow(List<RowList.Row> rows, Screen screen, Font font) {
        // The row appears only when the mod version contains "-beta".
        if (!Services.PLATFORM.getModVersion().contains("-beta")) {
            return;
        }
        rows.add(new RowList.RowBuilder(font)
            .line(GuiTexts.key("feedback").copy().withStyle(ChatFormatting.AQUA))
            .secondary(GuiTexts.key("feedback.hint"))
            .widget(Button.builder(GuiTexts.key("feedback.button"), ConfirmLinkScreen.confirmLink(screen, SURVEY))
                .width(80).tooltip(Tooltip.create(GuiTexts.key("feedback.tooltip")))
                .build())
            .build());
    }
}

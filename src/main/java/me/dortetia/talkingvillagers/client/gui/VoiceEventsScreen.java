/*
 * Lists, for one voice in a loaded pack, each catalog event the voice has lines for, narrowed by
 * the screen's search query. Each row has a play button that previews a random line of that event
 * and a button that opens EventLinesScreen for the event, passing the current query along.
 * matches() decides which events pass the filter, and a single placeholder row is shown when none
 * do.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.dortetia.talkingvillagers.client.PreviewSounds;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the events a voice has lines for. The search query matches the event id, its translated name,
 * and the text and file of each line.
 */
public class VoiceEventsScreen extends ListScreen {
    /**
     * The pack is passed on to preview playback and to the lines screen.
     */
    private final LoadedPack pack;
    private final ResolvedVoice voice;
    /**
     * One generator per screen, shared by all the play buttons.
     */
    private final Random random = new Random();

    public VoiceEventsScreen(Screen parent, LoadedPack pack, ResolvedVoice voice) {
        super(parent, GuiTexts.key("events.title", voice.voice().name()));
        this.pack = pack;
        this.voice = voice;
    }

    @Override
    protected boolean searchable() {
        // Turns on the search query that matches() filters against.
        return true;
    }

    @Override
    protected List<RowList.Row> rows() {
        List<RowList.Row> rows = new ArrayList<>();

        // Events follow the order of EventCatalog.all(); events without lines are skipped before
        // any query check.
        for (VoiceEvent event : EventCatalog.all()) {
            List<VoiceLine> lines = voice.voice().lines(event);
            if (lines.isEmpty() || !matches(event, lines)) {
                continue;
            }
            // Each click picks a fresh random index from 0 to size-1 among this event's lines;
            // lines is never empty here, so nextInt gets a positive bound.
            Button play = Button.builder(Component.literal("\u25B6"),
                            button -> PreviewSounds.play(pack, lines.get(random.nextInt(lines.size())), 1.0F))
                    .width(20)
                    .tooltip(Tooltip.create(GuiTexts.key("details.play")))
                    .build();

            // The row shows the event id in bold with a grey line count, the translated event name
            // beneath it, then the play and show-lines buttons.
            rows.add(new RowList.RowBuilder(font)
                    .line(Component.literal(event.id()).withStyle(ChatFormatting.BOLD)
                            .append(Component.literal("  ").append(GuiTexts.key("details.lines", lines.size()))
                                    .withStyle(ChatFormatting.GRAY)))
                    .secondary(Component.translatable("talkingvillagers.event." + event.id()))
                    .widget(play)
                    .widget(Button.builder(GuiTexts.key("details.show_lines").copy().append(" \u203A"),
                                    button -> minecraft.gui.setScreen(
                                            new EventLinesScreen(this, pack, voice, event, query())))
                            .width(64).build())
                    .build());
        }

        // A single centered placeholder row is added when no event both has lines and passes the
        // query.
        if (rows.isEmpty()) {
            rows.add(new RowList.RowBuilder(font).secondary(GuiTexts.key("events.none")).centered().build());
        }
        return rows;
    }

    /**
     * An event passes if its id or translated name matches through the inherited two-argument
     * matches; otherwise it passes if any line's text or file does, and a line without text
     * contributes "" in place of its text.
     */
    private boolean matches(VoiceEvent event, List<VoiceLine> lines) {
        if (matches(event.id(), Component.translatable("talkingvillagers.event." + event.id()).getString())) {
            return true;
        }
        return lines.stream().anyMatch(line -> matches(line.text().orElse(""), line.file()));
    }
}

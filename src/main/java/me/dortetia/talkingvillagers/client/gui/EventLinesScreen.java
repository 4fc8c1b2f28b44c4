/*
 * Lists the voice lines a voice has for one event, each with its text, file name, duration and
 * conditions, plus a button that previews it. The rows start with the event's translated name.
 * Lines are filtered by the live search when the event has more than five lines, and otherwise by
 * the query passed in when the screen was opened. A placeholder row appears when no line passes
 * the filter.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.dortetia.talkingvillagers.client.PreviewSounds;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Lists the voice lines assigned to one event, filterable and previewable. */
public class EventLinesScreen extends ListScreen {
    private final LoadedPack pack;
    private final ResolvedVoice voice;
    private final VoiceEvent event;
    private final String initialQuery;

    public EventLinesScreen(Screen parent, LoadedPack pack, ResolvedVoice voice, VoiceEvent event, String initialQuery) {
        super(parent, Component.literal(voice.voice().name() + " › " + event.id()));
        this.pack = pack;
        this.voice = voice;
        this.event = event;
        this.initialQuery = initialQuery;
    }

    @Override
    protected boolean searchable() {
        // The search box appears only for events with more than five lines; ListScreen asks this
        // each time it builds the screen.
        return voice.voice().lines(event).size() > 5;
    }

    @Override
    protected List<RowList.Row> rows() {
        List<RowList.Row> rows = new ArrayList<>();
        rows.add(new RowList.RowBuilder(font).secondary(Component.translatable("talkingvillagers.event." + event.id())).build());
        List<VoiceLine> lines = voice.voice().lines(event);
        // Without a search box the initial query acts as a fixed filter, so a query carried in
        // from another screen still narrows short lists.
        String filter = searchable() ? query() : initialQuery;
        for (int i = 0; i < lines.size(); i++) {
            VoiceLine line = lines.get(i);
            // Keeps only the part after the last slash; a path without a slash is kept whole,
            // because lastIndexOf returns -1.
            String file = line.file().substring(line.file().lastIndexOf('/') + 1);
            // A match on the event id keeps every line, so searching for the event name shows all
            // of its lines.
            boolean eventMatches = event.id().contains(filter);
            // The line text is lower-cased before matching, while the file name and event id are
            // compared as they are.
            if (filter.isEmpty() || eventMatches || line.text().orElse("").toLowerCase(Locale.ROOT).contains(filter) || file.contains(filter)) {
                // Durations print with one decimal in the root locale, e.g. "hello.ogg · 1.5 s"
                // followed by any conditions.
                String details = file + line.duration().map(d -> String.format(Locale.ROOT, " · %.1f s", d)).orElse("") + conditions(line.conditions());
                // The number after "#" is the line's index in the full list, so it stays the same
                // when the filter hides other lines.
                rows.add(new RowList.RowBuilder(font)
                    .line(Component.literal("#" + i + " " + line.text().orElse("")))
                    .secondary(Component.literal(details))
                    .widget(Button.builder(Component.literal("▶"), button -> PreviewSounds.play(pack, line, 1.0F)).width(20).build())
                    .build());
            }
        }
        // Only the header row is present, meaning no line passed the filter.
        if (rows.size() == 1) {
            rows.add(new RowList.RowBuilder(font).secondary(GuiTexts.key("events.none")).centered().build());
        }
        return rows;
    }

    /**
     * Builds the end of the details text, starting each present condition with " · " and joining
     * professions with commas; empty conditions give an empty string.
     */
    private static String conditions(LineConditions conditions) {
        StringBuilder text = new StringBuilder();
        if (!conditions.professions().isEmpty()) {
            text.append(" · ").append(String.join(", ", conditions.professions()));
        }
        conditions.weather().ifPresent(weather -> text.append(" · ").append(weather.id()));
        return text.toString();
    }
}

/*
 * Shows one loaded voice pack as a list of rows: a header with the pack's metadata, then one row
 * per resolved voice that passes the search filter, then one row per reported problem. Each voice
 * row gets three buttons. One previews a random sample line through playSample. One opens
 * VoiceEventsScreen for that voice. One flips the voice's enabled flag in the server config and
 * calls refresh so the rows are rebuilt. When the pack did not parse, only the problem rows
 * appear.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import me.dortetia.talkingvillagers.client.PreviewSounds;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.Problem;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.voice.VoiceCommandService;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Everything a voice pack contains: the voices (a sample plays on click, each can be toggled
 * here too) and the problems found in it. Packs with more than three voices get a search box;
 * the info header always stays.
 */
public class PackDetailsScreen extends ListScreen {
    private static final int RED = 0xFFFF5555;
    private static final int YELLOW = 0xFFFFFF55;

    private final LoadedPack pack;
    private final Random random = new Random();

    public PackDetailsScreen(Screen parent, LoadedPack pack) {
        // The title falls back to the source file name when the pack could not be read, so broken
        // packs still get a heading.
        super(parent, Component.literal(pack.pack().map(VoicePack::name).orElse(pack.source().getFileName().toString())));
        this.pack = pack;
    }

    /**
     * The search box appears only when there are four or more voices: a pack with 3 voices gives
     * false, one with 4 gives true, and an unparsed pack gives false.
     */
    @Override protected boolean searchable() {return pack.pack().map(p -> p.voices().size() > 3).orElse(false);}

    @Override protected List<RowList.Row> rows() {
        var rows = new ArrayList<RowList.Row>();
        if (pack.pack().isPresent()) {
            VoicePack p = pack.pack().get();
            rows.add(new RowList.RowBuilder(font).icon(PackIcons.get(pack))
                    .line(GuiTexts.key("details.info", p.version(), p.language(), p.voices().size()))
                    .secondary(p.authors().isEmpty() ? Component.literal(pack.source().getFileName().toString())
                            : GuiTexts.key("details.authors", String.join(", ", p.authors())))
                    .secondary(Component.literal(p.description().orElse(""))) // literal: pack text, never translated
                    .build());
            // Checked once here and passed to every voice row, so all toggles agree within one
            // build.
            boolean editable = GuiTexts.canEditServerSettings();
            // The filter text is matched against the voice name, its voice id, the translated
            // entity list and the language.
            for (var voice : p.resolvedVoices())
                if (matches(voice.voice().name(), voice.ref().voiceId(),
                        GuiTexts.entities(voice.voice()).getString(), voice.language()))
                    rows.add(voiceRow(voice, editable));
        }
        // Problems are listed whether or not the pack parsed, with errors in red and warnings in
        // yellow. The second line shows the problem's path, or its code id when the path is empty.
        for (Problem problem : pack.problems())
            rows.add(new RowList.RowBuilder(font)
                    .line(Component.literal((problem.isError() ? "✖ " : "⚠ ") + problem.message()),
                            problem.isError() ? RED : YELLOW)
                    .secondary(Component.literal(problem.path().isEmpty() ? problem.code().id() : problem.path()))
                    .build());
        return rows;
    }

    private RowList.Row voiceRow(ResolvedVoice resolved, boolean editable) {
        Voice voice = resolved.voice();
        // Read once when the row is built and captured by the toggle, so the row only shows a new
        // state after refresh rebuilds it.
        boolean enabled = Configs.server().isVoiceEnabled(resolved.ref());
        // Sums the lines over all events, so events with 3 and 5 lines show 8.
        int lines = voice.lines().values().stream().mapToInt(List::size).sum();
        // Without a sample event there is nothing to preview; the button greys out instead of
        // failing on click.
        Button play = Button.builder(Component.literal("▶"), b -> playSample(resolved)).width(20)
                .tooltip(Tooltip.create(GuiTexts.key("details.play"))).build();
        play.active = VoiceCommandService.sampleEvent(resolved).isPresent();
        Button toggle = Button.builder(enabled ? GuiTexts.key("packs.enabled") : GuiTexts.key("packs.disabled"), b -> {
            // Stores the negation of the captured state; the refresh right after rebuilds the rows
            // so the next click works from the new value.
            Configs.setServer(Configs.server().withVoiceEnabled(resolved.ref(), !enabled));
            refresh();
        }).width(50).build();
        // Without server edit rights the toggle stays visible but inactive, and the tooltip says
        // why.
        toggle.active = editable;
        if (!editable) toggle.setTooltip(Tooltip.create(GuiTexts.key("server_controlled")));
        // The name line carries status and metadata at a glance: gender and age group.
        Component name = Component.literal(voice.name() + " ")
                .append(GuiTexts.gender(voice.gender()).copy().withStyle(ChatFormatting.GRAY))
                .append(voice.child() ? Component.literal(" ")
                        .append(GuiTexts.key("child").copy().withStyle(ChatFormatting.AQUA)) : Component.empty());
        // Disabled voices draw their name in grey, enabled ones in white.
        return new RowList.RowBuilder(font)
                .line(name, enabled ? 0xFFFFFFFF : 0xFF808080)
                .secondary(GuiTexts.entities(voice).copy().append(" · " + resolved.language() + " · ")
                        .append(GuiTexts.key("details.lines", lines)))
                .widget(play)
                .widget(Button.builder(GuiTexts.key("details.show_lines"),
                        b -> minecraft.gui.setScreen(new VoiceEventsScreen(this, pack, resolved))).width(56).build())
                .widget(toggle)
                .build();
    }

    /** Plays a random line of the voice's sample event at a sampled pitch. */
    private void playSample(ResolvedVoice voice) {
        VoiceCommandService.sampleEvent(voice).ifPresent(event -> {
            List<VoiceLine> lines = voice.voice().lines(event);
            // A uniformly random line of the sample event plays, with a pitch sampled from the
            // voice's own pitch setting.
            PreviewSounds.play(pack, lines.get(random.nextInt(lines.size())),
                    voice.voice().pitch().sample(ThreadLocalRandom.current()));
        });
    }
}

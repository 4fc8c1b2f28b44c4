/*
 * Builds a scrollable list of client and server options and keeps edits in two config values held
 * by the screen until it closes. rows() creates every widget from the current client and server
 * fields. Each widget callback replaces the matching field with the value returned by a with...
 * method, so a rebuild shows unsaved edits rather than the stored configs. Server widgets are made
 * inactive through active() or serverSlider() when editing is not allowed. onClose() writes the
 * client config back each time, and the server config only if it may be edited and differs from
 * the stored one.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import me.dortetia.talkingvillagers.config.ClientConfig;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.config.ServerConfig;
import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.language.LanguageMode;
import me.dortetia.talkingvillagers.core.language.LanguageSettings;
import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.select.VoiceCriteria;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Client and server settings. The server section is editable only when server settings may be edited;
 * otherwise its widgets are shown inactive. Changes are kept on this screen and saved when it closes.
 */
public class SettingsScreen extends ListScreen {
    /**
     * Shared width for the input widgets in the value column, including the sliders and the
     * language boxes.
     */
    private static final int WIDGET_WIDTH = 150;

    /**
     * Working copy taken when the screen is created; widget callbacks reassign it and onClose()
     * writes it to Configs.
     */
    private ClientConfig client = Configs.client();
    /**
     * Working copy of the server config; each server widget callback replaces it, and it is saved
     * only under the conditions checked in onClose().
     */
    private ServerConfig server = Configs.server();

    public SettingsScreen(Screen parent) {
        super(parent, GuiTexts.key("settings.title"));
    }

    @Override
    protected List<RowList.Row> rows() {
        // Read once per rebuild; decides whether server widgets accept input and whether the
        // server-controlled notice is shown.
        boolean editable = GuiTexts.canEditServerSettings();
        List<RowList.Row> rows = new ArrayList<>();

        section(rows, "settings.client");
        // Volume runs from 0 to 1 and is shown as a rounded percentage, so 0.375 becomes 37.5,
        // which Math.round turns into 38%.
        row(rows, "settings.volume", slider(0, 1, client.volume(),
                value -> GuiTexts.key("settings.percent", Math.round(value * 100)),
                value -> client = client.withVolume((float) value)));
        // Cycles through every Subtitles value and shows only the value's own label; the choice is
        // stored through withSubtitles.
        row(rows, "settings.subtitles", CycleButton.builder((ClientConfig.Subtitles mode)
                        -> GuiTexts.key("settings.subtitles." + mode.id()), client.subtitles())
                .withValues(ClientConfig.Subtitles.values())
                .displayOnlyValue()
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> client = client.withSubtitles(value)));

        section(rows, "settings.trusted_servers");
        // An empty trusted list gets a placeholder row so the section still shows something.
        if (client.trustedServers().isEmpty()) {
            rows.add(new RowList.RowBuilder(font)
                    .secondary(GuiTexts.key("settings.trusted_servers.empty")).build());
        }
        for (String trusted : client.trustedServers()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(Component.literal(trusted))
                    .widget(Button.builder(GuiTexts.key("settings.trusted_servers.remove"), button -> {
                        // The field is reassigned before refresh(), so rows built afterwards come
                        // from a client config without this server.
                        client = client.distrusting(trusted);
                        refresh();
                    }).width(80).build())
                    .build());
        }

        section(rows, "settings.voices");
        // The notice appears only for users who cannot edit; the widgets below are still listed,
        // just inactive.
        if (!editable) {
            rows.add(new RowList.RowBuilder(font)
                    .secondary(GuiTexts.key("server_controlled")).build());
        }
        // Uses the same 0-to-1 percentage mapping as volume, but the slider is inactive unless
        // editable.
        row(rows, "settings.female_chance", serverSlider(0, 1, server.femaleChance(),
                value -> GuiTexts.key("settings.percent", Math.round(value * 100)),
                value -> server = server.withFemaleChance(value), editable));
        row(rows, "settings.witch_female_chance", serverSlider(0, 1, server.witchFemaleChance(),
                value -> GuiTexts.key("settings.percent", Math.round(value * 100)),
                value -> server = server.withWitchFemaleChance(value), editable));
        row(rows, "settings.child_fallback", active(CycleButton.builder((VoiceCriteria.ChildFallback mode)
                        -> GuiTexts.key("settings.child_fallback." + mode.name().toLowerCase(Locale.ROOT)),
                        server.childFallback())
                .withValues(VoiceCriteria.ChildFallback.values())
                .displayOnlyValue()
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> server = server.withChildFallback(value)), editable));
        // The 1-to-10 slider is continuous, so values are rounded both for the label and for
        // storage: a slider fraction of 0.5 gives 1 + 0.5 * 9 = 5.5, which Math.round turns into
        // 6.
        row(rows, "settings.max_speakers", serverSlider(1, 10, server.maxConcurrentSpeakers(),
                value -> Component.literal(Integer.toString((int) Math.round(value))),
                value -> server = server.withMaxConcurrentSpeakers((int) Math.round(value)), editable));

        section(rows, "settings.entities");
        // Adds one on/off row per EntityKind, labelled with the vanilla entity translation key
        // built from the kind's id.
        for (EntityKind kind : EntityKind.values()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(Component.translatable("entity.minecraft." + kind.id()))
                    .widget(active(CycleButton.onOffBuilder(server.isEnabled(kind))
                            .displayOnlyValue()
                            .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                                    (button, value) -> server = server.withEntityEnabled(kind, value)), editable))
                    .build());
        }

        section(rows, "settings.language");
        // Each LanguageMode also gets a tooltip whose key is its label key plus ".tooltip".
        row(rows, "settings.language_mode", active(CycleButton.builder((LanguageMode mode)
                        -> GuiTexts.key("settings.language_mode." + mode.id()), server.languageMode())
                .withValues(LanguageMode.values())
                .displayOnlyValue()
                .withTooltip(mode -> Tooltip.create(GuiTexts.key("settings.language_mode." + mode.id() + ".tooltip")))
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> server = server.withLanguageMode(value)), editable));
        // Both language boxes write a parsed list rather than the raw text; the parsing is done in
        // languageBox().
        row(rows, "settings.preferred_languages", languageBox(server.preferredLanguages(),
                value -> server = server.withPreferredLanguages(value), editable));
        row(rows, "settings.allowed_languages", languageBox(server.allowedLanguages(),
                value -> server = server.withAllowedLanguages(value), editable));
        row(rows, "settings.strict_language", active(CycleButton.onOffBuilder(server.strictLanguage())
                .displayOnlyValue()
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> server = server.withStrictLanguage(value)), editable));
        row(rows, "settings.trader_language", active(CycleButton.builder((LanguageSettings.TraderLanguage value)
                        -> GuiTexts.key("settings.trader_language." + value.id()), server.traderLanguage())
                .withValues(LanguageSettings.TraderLanguage.values())
                .displayOnlyValue()
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> server = server.withTraderLanguage(value)), editable));
        row(rows, "settings.raid_language", active(CycleButton.builder((LanguageSettings.RaidLanguage value)
                        -> GuiTexts.key("settings.raid_language." + value.id()), server.raidLanguage())
                .withValues(LanguageSettings.RaidLanguage.values())
                .displayOnlyValue()
                .create(0, 0, WIDGET_WIDTH, 20, Component.empty(),
                        (button, value) -> server = server.withRaidLanguage(value)), editable));

        // The feedback row is appended after all the settings.
        Feedback.addRow(rows, this, font);
        return rows;
    }

    @Override
    public void onClose() {
        // Client settings are written even when nothing changed.
        Configs.setClient(client);
        // Permission is checked again at close time rather than reusing the value from rows(), and
        // an unchanged server config is not written back.
        if (GuiTexts.canEditServerSettings() && !server.equals(Configs.server())) {
            Configs.setServer(server);
        }
        super.onClose();
    }

    /**
     * Adds a heading row in yellow bold text with no widget.
     */
    private void section(List<RowList.Row> rows, String key) {
        rows.add(new RowList.RowBuilder(font)
                .line(GuiTexts.key(key).copy().withStyle(ChatFormatting.YELLOW, ChatFormatting.BOLD))
                .build());
    }

    /**
     * Adds a labelled row with the widget in its value column.
     */
    private void row(List<RowList.Row> rows, String key, AbstractWidget widget) {
        rows.add(new RowList.RowBuilder(font).line(GuiTexts.key(key)).widget(widget).build());
    }

    /**
     * Generic so that callers keep the concrete widget type while they set its active flag inline.
     */
    private static <T extends AbstractWidget> T active(T widget, boolean active) {
        widget.active = active;
        return widget;
    }

    /**
     * Builds a slider the same way as slider() and then sets its active flag from editable.
     */
    private AbstractWidget serverSlider(double min, double max, double value, DoubleFunction<Component> label,
                                        DoubleConsumer onChange, boolean editable) {
        AbstractWidget widget = slider(min, max, value, label, onChange);
        widget.active = editable;
        return widget;
    }

    /**
     * Wraps a value range over AbstractSliderButton, whose own value is a 0-to-1 fraction. The
     * starting fraction is (value - min) / (max - min), so 4 in the range 1 to 10 gives 3/9 ≈
     * 0.333. The two hooks map the fraction back to the range.
     */
    private static AbstractWidget slider(double min, double max, double value,
                                         DoubleFunction<Component> label, DoubleConsumer onChange) {
        return new AbstractSliderButton(0, 0, WIDGET_WIDTH, 20, label.apply(value), (value - min) / (max - min)) {
            @Override
            protected void updateMessage() {
                // Called by the slider when its fraction changes, so the label is redrawn with the
                // mapped value.
                setMessage(label.apply(min + this.value * (max - min)));
            }

            @Override
            protected void applyValue() {
                // Passes the mapped value to the caller, which reassigns the client or server
                // field.
                onChange.accept(min + this.value * (max - min));
            }
        };
    }

    /**
     * Text field for a list of language codes separated by commas or spaces; on every edit it
     * reports a cleaned list to onChange.
     */
    private EditBox languageBox(List<String> languages, Consumer<List<String>> onChange,
                                boolean editable) {
        EditBox box = new EditBox(font, 0, 0, WIDGET_WIDTH, 18, Component.empty());
        // Caps the text at 200 characters.
        box.setMaxLength(200);
        // The responder is attached only after the initial value is set, so filling the box does
        // not call onChange.
        box.setValue(String.join(", ", languages));
        box.setHint(GuiTexts.key("settings.languages.hint").copy().withStyle(EditBox.SEARCH_HINT_STYLE));
        // Splits on runs of commas and whitespace, so "en, de  fr" yields en, de and fr. Entries
        // that fail Languages.isValid are dropped and the rest are normalized. Duplicates are
        // removed after normalizing, so entries that normalize alike are kept once.
        box.setResponder(value -> onChange.accept(Arrays.stream(value.split("[,\\s]+"))
                .filter(Languages::isValid)
                .map(Languages::normalize)
                .distinct()
                .toList()));
        // Both flags are set: active controls the widget's state, and setEditable blocks typing.
        box.active = editable;
        box.setEditable(editable);
        return box;
    }
}

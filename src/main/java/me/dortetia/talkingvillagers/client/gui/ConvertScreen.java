/*
 * Collects the settings for turning a version 1 resource pack into a voice pack, then runs the
 * conversion away from the client thread. The name and language boxes write into fields through
 * responders that also re-check whether Convert may be pressed; the gender cycle button sets its
 * field directly. Pressing Convert shows a waiting screen and converts and writes the archive on
 * the I/O pool. It then reloads the voice packs and, on the client thread, refreshes the parent
 * list. Finally it shows an alert with either the error message or counts of voices, files and
 * skipped entries; both alerts lead back to the parent.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.convert.Version1Converter;
import me.dortetia.talkingvillagers.core.io.ZipPackContents;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.Languages;
import me.dortetia.talkingvillagers.core.util.SafeFiles;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/** Settings for converting a resource pack that contains version 1 voice lines. */
class ConvertScreen extends Screen {
    private final VoicepacksScreen parent;
    private final Path file;
    /**
     * Replaced in every init, so a resize builds a fresh layout; kept as a field for
     * repositionElements.
     */
    private HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this);
    private String name;
    private String language;
    private Gender gender = Gender.NEUTRAL;
    private Button convert;

    ConvertScreen(VoicepacksScreen parent, Path file) {
        super(GuiTexts.key("convert.title"));
        this.parent = parent;
        this.file = file;
        // Defaults the name to the file name without a trailing .zip, e.g. "Voices.zip" becomes
        // "Voices".
        name = file.getFileName().toString().replaceAll("\\.zip$", "");
        // Uses the system locale's language code, falling back to "en" when that code is empty.
        language = Locale.getDefault().getLanguage().isEmpty() ? "en" : Locale.getDefault().getLanguage();
    }

    @Override
    protected void init() {
        layout = new HeaderAndFooterLayout(this);
        layout.addTitleHeader(title, font);
        LinearLayout content = layout.addToContents(LinearLayout.vertical().spacing(6));
        content.defaultCellSetting().alignHorizontallyCenter();
        content.addChild(new StringWidget(Component.literal(file.getFileName().toString()).withStyle(ChatFormatting.GRAY), font));
        content.addChild(new StringWidget(GuiTexts.key("convert.name"), font));
        EditBox nameBox = content.addChild(new EditBox(font, 0, 0, 200, 18, GuiTexts.key("convert.name")));
        // Values are set before the responders are attached, so restoring them on a re-init does
        // not call back into the fields.
        nameBox.setValue(name);
        nameBox.setResponder(value -> {
            name = value;
            updateButton();
        });
        content.addChild(new StringWidget(GuiTexts.key("convert.language"), font));
        EditBox languageBox = content.addChild(new EditBox(font, 0, 0, 200, 18, GuiTexts.key("convert.language")));
        languageBox.setValue(language);
        languageBox.setResponder(value -> {
            // Language is stored trimmed, while name stays raw and is trimmed only in convert; a
            // name made only of spaces still disables Convert through isBlank.
            language = value.trim();
            updateButton();
        });
        content.addChild(CycleButton.builder(GuiTexts::gender, gender).withValues(Gender.values())
            .create(0, 0, 200, 20, GuiTexts.key("convert.gender"), (button, value) -> gender = value));
        LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(8));
        convert = footer.addChild(Button.builder(GuiTexts.key("convert.start"), button -> convert()).width(120).build());
        footer.addChild(Button.builder(CommonComponents.GUI_CANCEL, button -> onClose()).width(120).build());
        layout.visitWidgets(this::addRenderableWidget);
        repositionElements();
        // Runs after the button exists, so its state reflects values kept from an earlier init.
        updateButton();
    }

    private void updateButton() {
        // convert stays null until init has built the footer.
        if (convert != null) {
            // Enabled only for a non-blank name and a language that Languages accepts.
            convert.active = !name.isBlank() && Languages.isValid(language);
        }
    }

    @Override
    protected void repositionElements() {
        layout.arrangeElements();
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private void convert() {
        String trimmed = name.trim();
        // Lower-cases the name, turns each run of other characters into one hyphen and strips
        // hyphens at both ends, e.g. "My Pack!" becomes "my-pack-" and then "my-pack".
        String id = trimmed.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]+", "-").replaceAll("^-+|-+$", "");
        // A name with no usable characters, such as "???", falls back to "converted".
        String packId = id.isEmpty() ? "converted" : id;
        Version1Converter.Settings settings = new Version1Converter.Settings(
            packId, trimmed, "2.0.0", Languages.normalize(language), gender, List.of());
        minecraft.gui.setScreen(new GenericMessageScreen(GuiTexts.key("convert.converting")));
        CompletableFuture.supplyAsync(() -> {
            // The target path is resolved inside the worker, so the repository lookup and the name
            // check run off the client thread.
            Path target = SafeFiles.freeName(Voicepacks.repository().directory().resolve(packId + ".voicepack"));
            try (ZipPackContents contents = new ZipPackContents(file)) {
                Version1Converter.Result result = Version1Converter.convertResourcePack(contents, settings);
                Version1Converter.write(result, Map.of(), target);
                return result;
            } catch (IOException e) {
                // Wrapped so the checked exception can travel through the future; the completion
                // handler unwraps it again.
                throw new CompletionException(e);
            }
        }, Util.ioPool()).thenCompose(result -> Voicepacks.reloadAsync().thenApply(index -> result))
            .whenCompleteAsync((result, error) -> {
                // Runs on the client through the minecraft executor; the parent list is refreshed
                // in both outcomes before the alert appears.
                parent.refresh();
                if (error != null) {
                    // Reports the underlying IOException rather than its CompletionException
                    // wrapper; a wrapper without a cause is reported as it is.
                    Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
                    TalkingVillagers.LOG.error("Cannot convert {}", file, cause);
                    // String.valueOf turns a null message into the text "null" instead of failing.
                    minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(parent), GuiTexts.key("convert.failed"), Component.literal(String.valueOf(cause.getMessage()))));
                } else {
                    minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(parent), GuiTexts.key("convert.done"), GuiTexts.key("convert.done.message", result.pack().voices().size(), result.files().size(), result.skipped().size())));
                }
            }, minecraft);
    }
}

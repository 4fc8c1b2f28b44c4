/*
 * Builds the client screen that lists the voicepacks in the pack index. Usable packs sort ahead of
 * broken ones and then by name, and the search box filters them. Extra rows cover old configs, a
 * server without the mod, server packs this client lacks (with download progress), and cached
 * packs. Every list rebuild goes through refresh, which reads the index, config and download state
 * each time. Disk changes go through changePacks, which runs the work on the IO pool, reloads the
 * packs and rebuilds the rows on the client thread. While a change runs, the loading flag keeps
 * mutating buttons and toggles disabled.
 */
package me.dortetia.talkingvillagers.client.gui;

import com.mojang.blaze3d.Blaze3D;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.client.ClientVoices;
import me.dortetia.talkingvillagers.client.PackDownloads;
import me.dortetia.talkingvillagers.client.PreviewSounds;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.pack.PackIndex;
import me.dortetia.talkingvillagers.network.ServerPacksPayload;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.layouts.HeaderAndFooterLayout;
import net.minecraft.client.gui.layouts.LinearLayout;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

/**
 * The voicepack manager: every pack on disk with load errors shown inline,
 * plus folder/reload buttons.
 */
public class VoicepacksScreen extends Screen {

    /** The browser editor. */
    public static final URI WEB_EDITOR =
            URI.create("https://packs.example/editor/");

    /** "§c" — a red meant to stay readable on the dark list background. */
    private static final int RED = 0xFFFF5555;

    /**
     * Screen shown again by onClose; may be null.
     */
    private final @Nullable Screen parent;
    /**
     * The header is 56 high and the footer 33. init replaces this layout, and the initialiser only
     * keeps the field non-null before that.
     */
    private HeaderAndFooterLayout layout = new HeaderAndFooterLayout(this, 56, 33);
    /**
     * Null until init; refresh does nothing while it is null.
     */
    private @Nullable RowList list;
    /**
     * Null until init; refresh then uses an empty filter, which matches every pack.
     */
    private @Nullable EditBox search;
    /**
     * Whether the last refresh saw active downloads. This lets tick do one more refresh after the
     * last download ends, so the progress rows are replaced.
     */
    private boolean downloadsShown;
    /** The server's packs this client lacked when the rows were built, so tick notices a newer list. */
    private List<ServerPacksPayload.PackInfo> missingShown = List.of();
    /** Ignores dropped files and disables mutating buttons mid-change. */
    private boolean loading;
    /**
     * Kept so refresh can disable reloading while a change is running.
     */
    private @Nullable Button reloadButton;
    /**
     * Advanced only while downloads are tracked, because the condition in tick short-circuits
     * before the increment.
     */
    private int ticks;

    public VoicepacksScreen(@Nullable Screen parent) {
        super(GuiTexts.key("packs.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init can run again for the same screen, so a fresh layout avoids carrying over widgets
        // from an earlier pass.
        layout = new HeaderAndFooterLayout(this, 56, 33);

        LinearLayout header = layout.addToHeader(LinearLayout.vertical().spacing(4));
        header.defaultCellSetting().alignHorizontallyCenter();
        header.addChild(new StringWidget(this.title, font));
        header.addChild(new StringWidget(
                GuiTexts.key("packs.drop").copy().withStyle(ChatFormatting.GRAY), font));
        search = header.addChild(new EditBox(font, 0, 0, 200, 15, GuiTexts.key("packs.search")));
        search.setHint(GuiTexts.key("packs.search").copy().withStyle(EditBox.SEARCH_HINT_STYLE));
        // Each edit rebuilds every row with the new filter.
        search.setResponder(query -> refresh());

        // The list fills the content area and starts just below the header.
        list = layout.addToContents(new RowList(minecraft, width, layout.getContentHeight(), layout.getHeaderHeight()));

        LinearLayout footer = layout.addToFooter(LinearLayout.horizontal().spacing(6));
        footer.addChild(Button.builder(GuiTexts.key("packs.open_folder"),
                        button -> Blaze3D.openPath(Voicepacks.repository().directory()))
                .width(76)
                .tooltip(Tooltip.create(GuiTexts.key("packs.open_folder.tooltip")))
                .build());
        // Both the change and the follow-up are empty, so this button only runs the
        // reload-and-refresh part of changePacks.
        reloadButton = footer.addChild(Button.builder(GuiTexts.key("packs.reload"),
                        button -> changePacks(() -> { }, () -> { }))
                .width(76).build());
        footer.addChild(Button.builder(GuiTexts.key("packs.web_editor"),
                        ConfirmLinkScreen.confirmLink(this, WEB_EDITOR))
                .width(76)
                .tooltip(Tooltip.create(GuiTexts.key("packs.web_editor.tooltip")))
                .build());
        footer.addChild(Button.builder(GuiTexts.key("packs.settings"),
                        button -> minecraft.gui.setScreen(new SettingsScreen(this)))
                .width(76).build());
        footer.addChild(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .width(76).build());

        // Registers every widget held by the layout with the screen so it is drawn and receives
        // input.
        layout.visitWidgets(this::addRenderableWidget);
        // Arranged before refresh so the list has its final size when the rows are set.
        repositionElements();
        refresh();
    }

    @Override
    protected void repositionElements() {
        // Arranging first computes the header and content heights that the list's size is taken
        // from.
        layout.arrangeElements();
        if (list != null) {
            list.updateSizeAndPosition(width, layout.getContentHeight(), layout.getHeaderHeight());
        }
    }

    @Override
    public void onClose() {
        // Stops any pack preview still playing before leaving the screen.
        PreviewSounds.stop();
        minecraft.gui.setScreen(parent);
    }

    /** Files dropped on the window are installed as packs. */
    @Override
    public void onFilesDrop(List<Path> files) {
        // Drops that arrive while a change is running are ignored, not queued.
        if (!loading) PackInstaller.install(this, files);
    }

    /**
     * Runs a change on the IO pool, then reloads the packs and refreshes the list.
     */
    void changePacks(PackChange change, Runnable afterReload) {
        // Set and refreshed right away so the loading row appears and buttons are disabled before
        // the async work starts.
        loading = true;
        refresh();
        CompletableFuture.runAsync(() -> {
                    try {
                        change.run();
                    } catch (IOException e) {
                        // The lambda cannot throw a checked exception, so the IOException is
                        // wrapped to fail the future.
                        throw new CompletionException(e);
                    }
                }, Util.ioPool())
                .exceptionally(error -> {
                    // Logs the failure and returns null so the chain continues: the reload still
                    // runs after a failed change.
                    TalkingVillagers.LOG.error("Cannot change voicepacks", error);
                    return null;
                })
                .thenCompose(ignored -> Voicepacks.reloadAsync())
                .whenCompleteAsync((index, error) -> {
                    // This runs on the client executor whether the reload succeeded or failed.
                    // Clearing loading first lets the following refresh re-enable the buttons, and
                    // afterReload runs before that refresh.
                    loading = false;
                    afterReload.run();
                    refresh();
                }, minecraft);
    }

    void refresh() {
        if (list == null) return;
        PackIndex index = Voicepacks.index();
        // Lower-cased and trimmed once. For example, "  Deep " becomes "deep" for the substring
        // test in matches.
        String filter = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT).trim();
        boolean editable = GuiTexts.canEditServerSettings();
        List<RowList.Row> rows = new ArrayList<>();
        // Updated on every refresh, so the button is re-enabled by the refresh after a reload.
        if (reloadButton != null) reloadButton.active = !loading;
        if (loading) {
            rows.add(new RowList.RowBuilder(font)
                    .line(GuiTexts.key("packs.loading").copy().withStyle(ChatFormatting.YELLOW))
                    .centered().build());
            // Toggles stay disabled while packs reload.
            editable = false;
        }

        Feedback.addRow(rows, this, font);

        // Checks the unfiltered index, so a search that hides every pack shows no empty hint.
        if (index.all().isEmpty()) {
            rows.add(new RowList.RowBuilder(font).line(GuiTexts.key("packs.empty")).centered().build());
            rows.add(new RowList.RowBuilder(font).secondary(GuiTexts.key("packs.empty.hint")).centered().build());
        }

        // The first key is !isUsable, and false sorts before true, so usable packs come first.
        // Ties sort case-insensitively by pack name, or by file name when nothing parsed. For
        // example, usable "beta", broken "Alpha.zip" and usable "alpha" order as alpha, beta,
        // Alpha.zip.
        List<LoadedPack> packs = index.all().stream()
                .sorted(Comparator.<LoadedPack, Boolean>comparing(pack -> !pack.isUsable())
                        .thenComparing(pack -> pack.pack().map(VoicePack::name)
                                .orElse(pack.source().getFileName().toString()), String.CASE_INSENSITIVE_ORDER))
                .toList();
        for (LoadedPack pack : packs) {
            if (matches(pack, filter)) {
                rows.add(pack.isUsable() ? packRow(pack, index, editable) : brokenRow(pack));
            }
        }

        // Lists the config directory on disk on every refresh.
        if (hasVersion1Config()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(GuiTexts.key("packs.v1_found").copy().withStyle(ChatFormatting.YELLOW))
                    .secondary(GuiTexts.key("packs.v1_found.hint"))
                    .build());
        }

        // The connected server doesn't have the mod.
        if (ClientVoices.isServerWithoutMod()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(GuiTexts.key("packs.server_without_mod").copy().withStyle(ChatFormatting.YELLOW))
                    .secondary(GuiTexts.key("packs.server_without_mod.hint"))
                    .build());
        }

        // Packs the server uses that this client doesn't have; not filtered by the search.
        List<ServerPacksPayload.PackInfo> missing = ClientVoices.missingPacks();
        // Stored before any rows are built, so tick compares the server's current list against
        // exactly what is shown.
        missingShown = missing;
        if (!missing.isEmpty()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(GuiTexts.key("packs.missing").copy().withStyle(ChatFormatting.YELLOW))
                    .build());
            Map<String, PackDownloads.Download> downloads = PackDownloads.active();
            for (ServerPacksPayload.PackInfo info : missing) {
                // Active downloads are keyed by the pack's SHA-256, so a row shows progress only
                // for a download of that exact file.
                PackDownloads.Download download = downloads.get(info.sha256());
                RowList.RowBuilder row = new RowList.RowBuilder(font)
                        .icon(PackIcons.DEFAULT)
                        .line(Component.literal(info.name() + " " + info.version()));
                if (download != null) {
                    // A negative progress means the size is unknown, so only a plain label is
                    // shown. Otherwise the fraction becomes a percentage: 0.456 rounds to 46.
                    row.secondary(download.progress() < 0
                            ? GuiTexts.key("packs.downloading")
                            : GuiTexts.key("packs.downloading.progress",
                                    Math.round(download.progress() * 100)));
                } else {
                    row.secondary(GuiTexts.key("packs.missing.entry", GuiTexts.size(info.size())));
                    // The download button is added only when a pack is not already downloading and
                    // canDownload allows it.
                    if (PackDownloads.canDownload(info)) {
                        row.widget(Button.builder(GuiTexts.key("packs.download"), button -> {
                                    PackDownloads.accept(List.of(info), false);
                                    // Refreshing at once swaps the button for the progress line.
                                    refresh();
                                })
                                .width(80)
                                .build());
                    }
                }
                rows.add(row.build());
            }
        }

        // The heading appears whenever cached packs exist, even if the filter or the usable check
        // hides all of them.
        if (!index.cached().isEmpty()) {
            rows.add(new RowList.RowBuilder(font)
                    .line(GuiTexts.key("packs.cached").copy().withStyle(ChatFormatting.GRAY))
                    .secondary(GuiTexts.key("packs.cached.hint"))
                    .build());
            for (LoadedPack cached : index.cached()) {
                if (cached.isUsable() && matches(cached, filter)) {
                    rows.add(cachedRow(cached, index));
                }
            }
        }

        // Rebuilding the rows would reset scrolling, so the offset is saved and restored.
        double scroll = list.scrollAmount();
        list.setRows(rows);
        list.setScrollAmount(scroll);
        // Recorded after the rows are built so tick knows whether download rows are on screen.
        downloadsShown = !PackDownloads.active().isEmpty();
    }

    /** While downloads run, refresh the rows every 10 ticks, and at once when the server's list changed. */
    @Override
    public void tick() {
        // && binds tighter than ||. So a changed missing list refreshes on any tick, while
        // download polling refreshes only every 10th counted tick.
        if ((downloadsShown || !PackDownloads.active().isEmpty()) && ++ticks % 10 == 0
                || !ClientVoices.missingPacks().equals(missingShown)) {
            refresh();
        }
    }

    private RowList.Row cachedRow(LoadedPack loaded, PackIndex index) {
        // refresh only calls this for packs that passed isUsable. orElseThrow throws if no pack is
        // present.
        VoicePack pack = loaded.pack().orElseThrow();
        // A cached pack counts as installed when any pack on disk has the same SHA-256. Installing
        // is then disabled.
        boolean installed = index.all().stream()
                .anyMatch(other -> other.sha256().equals(loaded.sha256()));
        Button install = Button.builder(GuiTexts.key("packs.install_cached"),
                button -> changePacks(() -> Voicepacks.repository().installCached(loaded), () -> { }))
                .width(110)
                .tooltip(Tooltip.create(GuiTexts.key("packs.install_cached.tooltip")))
                .build();
        // Also disabled while a change runs, so the same pack cannot be installed twice at once.
        install.active = !installed && !loading;
        return new RowList.RowBuilder(font)
                .icon(PackIcons.get(loaded))
                .line(Component.literal(pack.name() + " ")
                        .append(Component.literal(pack.version()).withStyle(ChatFormatting.GRAY)), 0xFFA0A0A0)
                .secondary(GuiTexts.key("packs.entry", pack.language(), pack.voices().size()))
                .widget(Button.builder(GuiTexts.key("packs.details"),
                                button -> minecraft.gui.setScreen(new PackDetailsScreen(this, loaded)))
                        .width(56).build())
                .widget(install)
                .build();
    }

    /** Whether old version 1 voice configs are present. */
    private static boolean hasVersion1Config() {
        // Resolves to config/talkingvillagers/voices inside the game directory.
        Path voices = Services.PLATFORM.getGameDir()
                .resolve("config").resolve("talkingvillagers").resolve("voices");
        // try-with-resources closes the directory stream. A missing directory or any IO error
        // counts as no old configs.
        try (Stream<Path> files = Files.list(voices)) {
            return files.anyMatch(file -> file.toString().endsWith(".json"));
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tests the lower-cased filter as a substring, not a prefix or whole word.
     */
    private static boolean matches(LoadedPack pack, String filter) {
        if (filter.isEmpty()) return true;
        // Packs that did not parse match on file name only. Parsed packs also match on id, name
        // and language, so "en" finds a language like "en_us".
        String text = pack.source().getFileName() + " "
                + pack.pack().map(p -> p.id() + " " + p.name() + " " + p.language()).orElse("");
        return text.toLowerCase(Locale.ROOT).contains(filter);
    }

    private RowList.Row packRow(LoadedPack loaded, PackIndex index, boolean editable) {
        VoicePack pack = loaded.pack().orElseThrow();
        // Read from the current server config on each refresh, so the label follows config
        // changes.
        boolean enabled = Configs.server().isPackEnabled(pack.id());
        // Compares by reference. The pack counts as shadowed when it is enabled but the index made
        // a different loaded pack with the same id active.
        boolean shadowed = enabled && index.active().get(pack.id()) != loaded;
        Button toggle = Button.builder(enabled ? GuiTexts.key("packs.enabled") : GuiTexts.key("packs.disabled"),
                        button -> {
                            // Writes the opposite of the value captured when this row was built.
                            // The refresh then rebuilds the button with the new label and state.
                            Configs.setServer(Configs.server().withPackEnabled(pack.id(), !enabled));
                            refresh();
                        })
                .width(50).build();
        // Disabled while a change runs or when refresh found no permission to edit server
        // settings. The tooltip explains only the permission case.
        toggle.active = editable;
        if (!editable) toggle.setTooltip(Tooltip.create(GuiTexts.key("server_controlled")));

        Button delete = Button.builder(Component.literal("\uD83D\uDDD1"),
                        button -> confirmDelete(loaded, pack.name()))
                .width(20).tooltip(Tooltip.create(GuiTexts.key("packs.delete"))).build();
        delete.active = !loading;

        Component status = shadowed ? GuiTexts.key("packs.shadowed") : Component.empty();
        // The name stays white only for an enabled pack that is the active one for its id.
        // Disabled or shadowed packs are grey.
        return new RowList.RowBuilder(font)
                .icon(PackIcons.get(loaded))
                .line(Component.literal(pack.name() + " ")
                        .append(Component.literal(pack.version()).withStyle(ChatFormatting.GRAY)),
                        enabled && !shadowed ? 0xFFFFFFFF : 0xFF808080)
                .secondary(GuiTexts.key("packs.entry", pack.language(), pack.voices().size())
                        .copy().append(" – ").append(GuiTexts.summary(pack)).append(status))
                .widget(Button.builder(GuiTexts.key("packs.details"),
                                button -> minecraft.gui.setScreen(new PackDetailsScreen(this, loaded)))
                        .width(56).build())
                .widget(toggle)
                .widget(delete)
                .build();
    }

    private RowList.Row brokenRow(LoadedPack loaded) {
        // A broken pack may have no parsed name, so its file name labels the row and the delete
        // confirmation.
        String file = loaded.source().getFileName().toString();
        return new RowList.RowBuilder(font)
                .icon(PackIcons.DEFAULT)
                .line(Component.literal(file), RED)
                .secondary(GuiTexts.key("packs.broken", loaded.errors().size(),
                        loaded.errors().getFirst().message()))
                .widget(Button.builder(GuiTexts.key("packs.details"),
                                button -> minecraft.gui.setScreen(new PackDetailsScreen(this, loaded)))
                        .width(56).build())
                .widget(active(Button.builder(Component.literal("\uD83D\uDDD1"),
                                button -> confirmDelete(loaded, file))
                        .width(20).tooltip(Tooltip.create(GuiTexts.key("packs.delete"))).build(), !loading))
                .build();
    }

    private void confirmDelete(LoadedPack pack, String name) {
        // Returns to this screen before deleting, so PackInstaller works with this screen shown,
        // whatever the choice.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.gui.setScreen(this);
            if (confirmed) PackInstaller.delete(this, pack);
        }, GuiTexts.key("packs.delete.confirm", name), GuiTexts.key("packs.delete.message")));
    }

    /**
     * Sets the active state inside a builder chain, where a separate statement would not fit.
     */
    private static Button active(Button button, boolean active) {
        button.active = active;
        return button;
    }

    /**
     * Like Runnable but may throw IOException, which changePacks wraps and logs before the reload
     * runs.
     */
    @FunctionalInterface
    interface PackChange {
        void run() throws IOException;
    }
}

package me.dortetia.talkingvillagers.client.gui;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.zip.ZipFile;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.io.PackReader;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.util.SafeFiles;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.AlertScreen;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * Installing packs: validation off the render thread, everything Minecraft happens on it.
 * Copying and deleting run through {@link VoicepacksScreen#changePacks}.
 * <p>
 * v2 packs are copied, a single v1 zip goes through {@link ConvertScreen}; a v2 pack with the
 * same id replaces the active one - the old file lands in {@code .trash}.
 */
final class PackInstaller {
    /** Zips with entries under this directory are version 1 packs. */
    private static final String V1_SOUND_DIR = "assets/talkingvillagers/sounds/voices/";
    private static final String TRASH = ".trash";

    private PackInstaller() {}

    /**
     * replaces is the active pack with the same id at check time, if any.
     */
    private record Candidate(Path file, LoadedPack pack, Optional<LoadedPack> replaces) {}

    private record Check(List<Candidate> candidates, List<String> rejected, boolean convert) {}

    // region install

    static void install(VoicepacksScreen screen, List<Path> files) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.gui.setScreen(new GenericMessageScreen(GuiTexts.key("install.checking")));
        // Reading runs on the IO pool; passing minecraft as executor brings the result back to the
        // client thread.
        CompletableFuture.supplyAsync(() -> check(files), Util.ioPool())
                .whenCompleteAsync((check, error) -> {
                    // A failed check only logs and returns to the pack screen.
                    if (error != null) {
                        TalkingVillagers.LOG.error("Cannot check {}", files, error);
                        minecraft.gui.setScreen(screen);
                        return;
                    }
                    confirm(screen, files, check);
                }, minecraft);
    }

    /** Runs off the render thread - reads the contents of the candidates, never writes. */
    private static Check check(List<Path> files) {
        var candidates = new ArrayList<Candidate>();
        var rejected = new ArrayList<String>(); // already translated for the final screen
        for (Path file : files) {
            String name = file.getFileName().toString();
            // Files without the .voicepack suffix are never read as packs, only probed for the v1
            // layout.
            if (!name.endsWith(".voicepack")) {
                // Phrase the cause precisely: v1 zips lead to conversion, the rest is just not
                // a voicepack.
                boolean version1 = isVersion1Pack(file);
                // Conversion happens only when exactly one file was dropped and it is a v1 zip;
                // among several files a v1 zip is just rejected with a hint.
                if (files.size() == 1 && version1) return new Check(List.of(), List.of(), true);
                rejected.add(Component.translatable(
                        version1 ? "talkingvillagers.gui.install.v1" : "talkingvillagers.gui.install.not_voicepack",
                        name).getString());
                continue;
            }
            LoadedPack pack = PackReader.read(file);
            if (!pack.isUsable()) {
                // An unusable pack is reported by its first error alone.
                rejected.add(name + ": " + pack.errors().getFirst().message());
                continue;
            }
            // A usable pack is taken to always carry a parsed pack.
            String id = pack.pack().orElseThrow().id();
            candidates.add(new Candidate(file, pack,
                    Optional.ofNullable(Voicepacks.index().active().get(id))));
        }
        return new Check(candidates, rejected, false);
    }

    private static void confirm(VoicepacksScreen screen, List<Path> files, Check check) {
        Minecraft minecraft = Minecraft.getInstance();
        if (check.convert()) {
            minecraft.gui.setScreen(new ConvertScreen(screen, files.getFirst()));
            return;
        }
        List<String> rejected = check.rejected();
        // When nothing passed, only the rejection list is shown and nothing is copied.
        if (check.candidates().isEmpty()) {
            minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(screen),
                    GuiTexts.key("install.rejected"), Component.literal(String.join("\n", rejected))));
            return;
        }
        var lines = new ArrayList<String>();
        for (Candidate candidate : check.candidates()) {
            VoicePack pack = candidate.pack().pack().orElseThrow();
            String line = Component.translatable("talkingvillagers.gui.install.entry", pack.name(),
                    pack.version(), pack.voices().size(), pack.language()).getString();
            if (candidate.replaces().isPresent())
                line += " " + Component.translatable("talkingvillagers.gui.install.replaces",
                        candidate.replaces().get().pack().orElseThrow().version()).getString();
            lines.add(line);
        }
        // The screen switches first; copying then runs through changePacks, both for the alert and
        // the plain return.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            // After confirming, the rejected files are still listed before returning
            if (confirmed && !rejected.isEmpty())
                minecraft.gui.setScreen(new AlertScreen(() -> minecraft.gui.setScreen(screen),
                        GuiTexts.key("install.rejected"), Component.literal(String.join("\n", rejected))));
            else
                minecraft.gui.setScreen(screen);
            if (confirmed) {
                // A one-element array, because the lambdas can only capture effectively final
                // values. The copy task writes it and the done callback reads it, so this relies
                // on changePacks running them in that order.
                int[] installed = new int[1];
                screen.changePacks(() -> installed[0] = copy(check.candidates()),
                        () -> SystemToast.add(minecraft.gui.toastManager(),
                                SystemToast.SystemToastId.PACK_LOAD_FAILURE,
                                GuiTexts.key("install.done", installed[0]), null));
            }
        }, GuiTexts.key("install.confirm"), Component.literal(String.join("\n", lines))));
    }

    /** Atomic copies, the previous versions go into {@code .trash}. */
    private static int copy(List<Candidate> candidates) {
        Path directory = Voicepacks.repository().directory();
        // Counts only successful candidates; a failed one is logged and the loop moves on.
        int installed = 0;
        for (Candidate candidate : candidates) {
            Path target = directory.resolve(candidate.file().getFileName());
            Optional<LoadedPack> old = candidate.replaces();
            try {
                Files.createDirectories(directory);
                // Callers outside the install screen could name the source like the target -
                // then there is nothing to copy. Otherwise: the name in the directory wins,
                // except when an update overwrites the previous version with the new one.
                if (!candidate.file().toAbsolutePath().equals(target.toAbsolutePath())) {
                    boolean replacesOld = old.isPresent() && old.get().source().toAbsolutePath()
                            .equals(target.toAbsolutePath());
                    // A new pack takes a free name instead of overwriting an unrelated file; only
                    // the old version at the very same path is overwritten.
                    if (!replacesOld) target = SafeFiles.freeName(target);
                    SafeFiles.copyAtomically(candidate.file(), target);
                }
                // Updating a pack under another file name: the old version goes to the trash.
                if (old.isPresent() && !old.get().source().toAbsolutePath().equals(target.toAbsolutePath()))
                    moveToTrash(old.get().source());
                installed++;
            } catch (IOException e) {
                TalkingVillagers.LOG.error("Cannot install {}", candidate.file(), e);
            }
        }
        return installed;
    }

    // endregion
    // region delete

    static void delete(VoicepacksScreen screen, LoadedPack pack) {
        screen.changePacks(() -> moveToTrash(pack.source()), () -> {});
    }

    /** The file moves into {@code .trash/<timestamp>-<name>}. */
    private static void moveToTrash(Path file) throws IOException {
        Path trash = Voicepacks.repository().directory().resolve(TRASH);
        Files.createDirectories(trash);
        // The stamp has one-second resolution; with REPLACE_EXISTING, two files of the same name
        // trashed within one second keep only the later one.
        String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"));
        Files.move(file, trash.resolve(stamp + "-" + file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
    }

    // endregion

    /** Is this zip a version 1 pack, judged by whether any entry lies in the v1 sound directory? */
    private static boolean isVersion1Pack(Path file) {
        // Only .zip files are inspected; an unreadable zip counts as not version 1.
        if (!file.getFileName().toString().endsWith(".zip")) return false;
        try (var zip = new ZipFile(file.toFile())) {
            return zip.stream().anyMatch(entry -> entry.getName().startsWith(V1_SOUND_DIR));
        } catch (IOException e) {
            return false;
        }
    }
}

/*
 * Builds the translated texts the screens show, with all screen keys placed under the
 * talkingvillagers.gui prefix. Besides the key helper, it formats the entities a voice covers and
 * counts a pack's voices by gender and children per entity group. It also formats byte sizes in KB
 * or MB and tells whether server settings may be edited.
 */
package me.dortetia.talkingvillagers.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoicePack;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Translatable texts of the screens. */
final class GuiTexts {
    private GuiTexts() {
    }

    static Component key(String key, Object... args) {
        return Component.translatable("talkingvillagers.gui." + key, args);
    }

    /** The entities a voice covers, as their own names, summarized when they are exactly the illagers. */
    static Component entities(Voice voice) {
        // Both checks are needed, because containsAll alone would also accept a set with extra
        // entities beyond the illagers.
        if (voice.entities().containsAll(EntityKind.ILLAGERS) && voice.entities().size() == EntityKind.ILLAGERS.size()) {
            return key("illagers");
        }
        MutableComponent text = Component.empty();
        // Sorted so the same set always gives the same order, and so the same grouping key in
        // summary.
        List<EntityKind> kinds = voice.entities().stream().sorted().toList();
        for (int i = 0; i < kinds.size(); i++) {
            if (i > 0) {
                text.append(", ");
            }
            text.append(Component.translatable("entity.minecraft." + kinds.get(i).id()));
        }
        return text;
    }

    static Component gender(Gender gender) {
        return key("gender." + gender.id());
    }

    /** One line counting the voices of a pack per gender and children, grouped by the entities they cover. */
    static Component summary(VoicePack pack) {
        // Groups are keyed by the displayed entity text, and LinkedHashMap keeps them in the order
        // their first voice appears.
        Map<String, int[]> groups = new LinkedHashMap<>();
        Map<String, Component> names = new LinkedHashMap<>();
        for (Voice voice : pack.voices()) {
            Component name = entities(voice);
            String key = name.getString();
            names.putIfAbsent(key, name);
            // Children are counted in slot 3 whatever their gender, and adults in the slot of
            // their gender's ordinal.
            int[] counts = groups.computeIfAbsent(key, k -> new int[4]);
            if (voice.child()) {
                counts[3]++;
            } else {
                counts[voice.gender().ordinal()]++;
            }
        }
        MutableComponent text = Component.empty();
        boolean first = true;
        for (Map.Entry<String, int[]> group : groups.entrySet()) {
            if (!first) {
                text.append(" · ");
            }
            first = false;
            int[] counts = group.getValue();
            text.append(names.get(group.getKey())).append(": ");
            List<Component> parts = new ArrayList<>();
            // Genders appear in declaration order and those with no voices are skipped; the child
            // count, when there is one, comes last.
            for (Gender gender : Gender.values()) {
                if (counts[gender.ordinal()] > 0) {
                    parts.add(key("count." + gender.id(), counts[gender.ordinal()]));
                }
            }
            if (counts[3] > 0) {
                parts.add(key("children", counts[3]));
            }
            for (int i = 0; i < parts.size(); i++) {
                text.append(i == 0 ? Component.empty() : Component.literal(", ")).append(parts.get(i));
            }
        }
        return text;
    }

    /** Whether no world is loaded or the world runs on the local integrated server. */
    static boolean canEditServerSettings() {
        Minecraft minecraft = Minecraft.getInstance();
        // True in the main menu or in singleplayer, false when connected to a remote server.
        return minecraft.level == null || minecraft.hasSingleplayerServer();
    }

    static Component size(long bytes) {
        // Sizes of at least 1 MiB show one decimal in MB, e.g. 1572864 bytes gives "1.5"; smaller
        // sizes are whole KB rounded down, e.g. 1500 bytes gives 1.
        return bytes >= 1024L * 1024L
            ? Component.translatable("talkingvillagers.unit.mb", String.format(Locale.ROOT, "%.1f", bytes / 1048576.0))
            : Component.translatable("talkingvillagers.unit.kb", bytes / 1024);
    }
}

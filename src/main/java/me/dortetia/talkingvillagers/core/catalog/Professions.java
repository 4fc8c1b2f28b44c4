package me.dortetia.talkingvillagers.core.catalog;

import java.util.Locale;
import java.util.Set;

/**
 * The villager professions of vanilla Minecraft, by id. Professions of other mods are written
 * with their namespace, like "somemod:beekeeper".
 */
public final class Professions {

    private static final String MINECRAFT = "minecraft:";

    /** "none" is the jobless villager's profession, and a nitwit never takes a job. */
    private static final Set<String> VANILLA = Set.of("none", "armorer", "butcher", "cartographer",
            "cleric", "farmer", "fisherman", "fletcher", "leatherworker", "librarian", "mason",
            "nitwit", "shepherd", "toolsmith", "weaponsmith");

    private Professions() {}

    /**
     * Lowercases the id and drops the "minecraft:" namespace, so vanilla professions stay bare
     * and others keep their namespace. For example, "minecraft:Farmer" becomes "farmer", while
     * "somemod:beekeeper" is kept.
     */
    public static String normalize(String id) {
        // Locale.ROOT keeps the lowercasing the same under every default locale.
        String lower = id.toLowerCase(Locale.ROOT);
        return lower.startsWith(MINECRAFT) ? lower.substring(MINECRAFT.length()) : lower;
    }

    /**
     * True for a vanilla profession and for any namespaced id, since the professions of other
     * mods cannot be checked here. Expects a normalized id.
     */
    public static boolean isKnown(String id) {
        return VANILLA.contains(id) || id.indexOf(':') > 0;
    }
}

/*
 * Holds the voice-assignment settings; the default gives other kinds an even female chance, makes
 * witches always female, keeps babies vanilla when they have no baby voice, and lets language be
 * relaxed.
 */
package me.dortetia.talkingvillagers.core.voice;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.select.VoiceCriteria;

/**
 * The voice-assignment settings: the female-voice probabilities and the fallback policies.
 */
public record AssignmentSettings(
        double femaleChance,
        double witchFemaleChance,
        VoiceCriteria.ChildFallback childFallback,
        boolean strictLanguage) {

    public static final AssignmentSettings DEFAULT = new AssignmentSettings(
            0.5, 1.0, VoiceCriteria.ChildFallback.VANILLA, false);

    /**
     * Witches use their own chance; every other kind shares femaleChance.
     */
    public double femaleChance(EntityKind kind) {
        return kind == EntityKind.WITCH ? witchFemaleChance : femaleChance;
    }
}

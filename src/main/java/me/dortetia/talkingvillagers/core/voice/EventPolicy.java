package me.dortetia.talkingvillagers.core.voice;

/**
 * Timing policy for one broadcastable event.
 *
 * @param cooldownTicks minimum spacing between occurrences
 * @param chance        base chance in [0,1] that a villager speaks it
 * @param interrupts    whether it may interrupt the current line
 */
public record EventPolicy(int cooldownTicks, double chance, boolean interrupts) {

    /**
     * Fallback for events without a policy entry.
     */
    public static final EventPolicy ALWAYS = new EventPolicy(0, 1.0, false);
}

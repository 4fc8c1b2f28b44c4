package me.dortetia.talkingvillagers.core.voice;

/** What a villager is about. */
public enum VillagerActivity {
    IDLE,
    WORK,
    PLAY,
    MEET,
    REST,
    PANIC,
    PRE_RAID,
    HIDE,
    CELEBRATE;

    /** Whether this activity shows alarm. */
    public boolean isAlarm() {
        // Only these three count. CELEBRATE and the daily activities do not.
        return this == PANIC || this == PRE_RAID || this == HIDE;
    }
}

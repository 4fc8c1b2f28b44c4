package me.dortetia.talkingvillagers.core.voice;

/** What, if anything, is threatening a civilian. */
public enum Threat {
    /**
     * NONE means no threat. The other constants name its source.
     */
    NONE,
    PLAYER,
    ZOMBIE,
    RAIDER,
    OTHER
}

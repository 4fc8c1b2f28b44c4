/*
 * Translates vanilla mob sounds into this mod's voice events, so a vanilla sound played by a
 * supported entity can be answered with a voice line. The static block fills a fixed per-kind
 * lookup table once, when the class loads, and event is the only reader. Several vanilla sounds
 * can share one voice event, and a kind or sound missing from the table simply yields no event.
 */
package me.dortetia.talkingvillagers.voice;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

public final class VanillaSounds {
    /**
     * Keyed by entity kind, each value maps a vanilla sound to the voice event it stands for; no
     * entries are added after class initialization.
     */
    private static final Map<EntityKind, Map<SoundEvent, VoiceEvent>> SOUNDS = new EnumMap<>(EntityKind.class);

    static {
        // Trading sounds reuse AMBIENT, so a villager trade and idle chatter draw on the same
        // voice lines.
        map(EntityKind.VILLAGER, Map.ofEntries(
            Map.entry(SoundEvents.VILLAGER_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.VILLAGER_TRADE, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.VILLAGER_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.VILLAGER_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.VILLAGER_YES, EventCatalog.YES),
            Map.entry(SoundEvents.VILLAGER_NO, EventCatalog.NO),
            Map.entry(SoundEvents.VILLAGER_CELEBRATE, EventCatalog.CELEBRATE)));
        // Drinking milk and drinking a potion both map to DRINK_POTION, and the trader's vanishing
        // sound maps to DISAPPEAR.
        map(EntityKind.WANDERING_TRADER, Map.ofEntries(
            Map.entry(SoundEvents.WANDERING_TRADER_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.WANDERING_TRADER_TRADE, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.WANDERING_TRADER_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.WANDERING_TRADER_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.WANDERING_TRADER_YES, EventCatalog.YES),
            Map.entry(SoundEvents.WANDERING_TRADER_NO, EventCatalog.NO),
            Map.entry(SoundEvents.WANDERING_TRADER_DRINK_POTION, EventCatalog.DRINK_POTION),
            Map.entry(SoundEvents.WANDERING_TRADER_DRINK_MILK, EventCatalog.DRINK_POTION),
            Map.entry(SoundEvents.WANDERING_TRADER_DISAPPEARED, EventCatalog.DISAPPEAR)));
        // Only the witch maps a throw sound, to THROW_POTION; witches have no yes or no sounds
        // here.
        map(EntityKind.WITCH, Map.ofEntries(
            Map.entry(SoundEvents.WITCH_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.WITCH_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.WITCH_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.WITCH_CELEBRATE, EventCatalog.CELEBRATE),
            Map.entry(SoundEvents.WITCH_DRINK, EventCatalog.DRINK_POTION),
            Map.entry(SoundEvents.WITCH_THROW, EventCatalog.THROW_POTION)));
        map(EntityKind.PILLAGER, Map.ofEntries(
            Map.entry(SoundEvents.PILLAGER_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.PILLAGER_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.PILLAGER_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.PILLAGER_CELEBRATE, EventCatalog.CELEBRATE)));
        map(EntityKind.VINDICATOR, Map.ofEntries(
            Map.entry(SoundEvents.VINDICATOR_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.VINDICATOR_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.VINDICATOR_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.VINDICATOR_CELEBRATE, EventCatalog.CELEBRATE)));
        // Each evoker preparation sound gets its own event: attack to FANGS, summon to SUMMON_VEX,
        // and the conversion spell to WOLOLO.
        map(EntityKind.EVOKER, Map.ofEntries(
            Map.entry(SoundEvents.EVOKER_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.EVOKER_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.EVOKER_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.EVOKER_CELEBRATE, EventCatalog.CELEBRATE),
            Map.entry(SoundEvents.EVOKER_CAST_SPELL, EventCatalog.CAST_SPELL),
            Map.entry(SoundEvents.EVOKER_PREPARE_ATTACK, EventCatalog.FANGS),
            Map.entry(SoundEvents.EVOKER_PREPARE_SUMMON, EventCatalog.SUMMON_VEX),
            Map.entry(SoundEvents.EVOKER_PREPARE_WOLOLO, EventCatalog.WOLOLO)));
        // The illusioner has no celebrate entry, so a celebrate sound from it finds no event.
        map(EntityKind.ILLUSIONER, Map.ofEntries(
            Map.entry(SoundEvents.ILLUSIONER_AMBIENT, EventCatalog.AMBIENT),
            Map.entry(SoundEvents.ILLUSIONER_HURT, EventCatalog.HURT),
            Map.entry(SoundEvents.ILLUSIONER_DEATH, EventCatalog.DEATH),
            Map.entry(SoundEvents.ILLUSIONER_CAST_SPELL, EventCatalog.CAST_SPELL),
            Map.entry(SoundEvents.ILLUSIONER_PREPARE_BLINDNESS, EventCatalog.BLINDNESS),
            Map.entry(SoundEvents.ILLUSIONER_PREPARE_MIRROR, EventCatalog.MIRROR)));
    }

    private VanillaSounds() {}

    /**
     * Map.ofEntries rejects duplicate keys, so a sound listed twice for one kind makes class
     * initialization fail; the entries are copied into a HashMap before being stored.
     */
    private static void map(EntityKind kind, Map<SoundEvent, VoiceEvent> sounds) {
        SOUNDS.put(kind, new HashMap<>(sounds));
    }

    /**
     * A kind without a table falls back to an empty map, and ofNullable turns an unknown sound
     * into an empty result, so event(WITCH, VILLAGER_HURT) returns empty rather than null.
     */
    public static Optional<VoiceEvent> event(EntityKind kind, SoundEvent sound) {
        return Optional.ofNullable(SOUNDS.getOrDefault(kind, Map.of()).get(sound));
    }
}

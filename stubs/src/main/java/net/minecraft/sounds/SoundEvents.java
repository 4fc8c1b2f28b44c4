// Stand-in for Minecraft's SoundEvents: the vanilla sounds of the speaking mobs that the mod maps.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Only the speaking mobs' sounds are here, where Minecraft's SoundEvents has every vanilla sound.
 */
public final class SoundEvents {
    public static final SoundEvent VILLAGER_AMBIENT = entity("villager.ambient");
    public static final SoundEvent VILLAGER_TRADE = entity("villager.trade");
    public static final SoundEvent VILLAGER_HURT = entity("villager.hurt");
    public static final SoundEvent VILLAGER_DEATH = entity("villager.death");
    public static final SoundEvent VILLAGER_YES = entity("villager.yes");
    public static final SoundEvent VILLAGER_NO = entity("villager.no");
    public static final SoundEvent VILLAGER_CELEBRATE = entity("villager.celebrate");
    public static final SoundEvent WANDERING_TRADER_AMBIENT = entity("wandering_trader.ambient");
    public static final SoundEvent WANDERING_TRADER_TRADE = entity("wandering_trader.trade");
    public static final SoundEvent WANDERING_TRADER_HURT = entity("wandering_trader.hurt");
    public static final SoundEvent WANDERING_TRADER_DEATH = entity("wandering_trader.death");
    public static final SoundEvent WANDERING_TRADER_YES = entity("wandering_trader.yes");
    public static final SoundEvent WANDERING_TRADER_NO = entity("wandering_trader.no");
    public static final SoundEvent WANDERING_TRADER_DRINK_POTION = entity("wandering_trader.drink_potion");
    public static final SoundEvent WANDERING_TRADER_DRINK_MILK = entity("wandering_trader.drink_milk");
    public static final SoundEvent WANDERING_TRADER_DISAPPEARED = entity("wandering_trader.disappeared");
    public static final SoundEvent WITCH_AMBIENT = entity("witch.ambient");
    public static final SoundEvent WITCH_HURT = entity("witch.hurt");
    public static final SoundEvent WITCH_DEATH = entity("witch.death");
    public static final SoundEvent WITCH_CELEBRATE = entity("witch.celebrate");
    public static final SoundEvent WITCH_DRINK = entity("witch.drink");
    public static final SoundEvent WITCH_THROW = entity("witch.throw");
    public static final SoundEvent PILLAGER_AMBIENT = entity("pillager.ambient");
    public static final SoundEvent PILLAGER_HURT = entity("pillager.hurt");
    public static final SoundEvent PILLAGER_DEATH = entity("pillager.death");
    public static final SoundEvent PILLAGER_CELEBRATE = entity("pillager.celebrate");
    public static final SoundEvent VINDICATOR_AMBIENT = entity("vindicator.ambient");
    public static final SoundEvent VINDICATOR_HURT = entity("vindicator.hurt");
    public static final SoundEvent VINDICATOR_DEATH = entity("vindicator.death");
    public static final SoundEvent VINDICATOR_CELEBRATE = entity("vindicator.celebrate");
    public static final SoundEvent EVOKER_AMBIENT = entity("evoker.ambient");
    public static final SoundEvent EVOKER_HURT = entity("evoker.hurt");
    public static final SoundEvent EVOKER_DEATH = entity("evoker.death");
    public static final SoundEvent EVOKER_CELEBRATE = entity("evoker.celebrate");
    public static final SoundEvent EVOKER_CAST_SPELL = entity("evoker.cast_spell");
    public static final SoundEvent EVOKER_PREPARE_ATTACK = entity("evoker.prepare_attack");
    public static final SoundEvent EVOKER_PREPARE_SUMMON = entity("evoker.prepare_summon");
    public static final SoundEvent EVOKER_PREPARE_WOLOLO = entity("evoker.prepare_wololo");
    public static final SoundEvent ILLUSIONER_AMBIENT = entity("illusioner.ambient");
    public static final SoundEvent ILLUSIONER_HURT = entity("illusioner.hurt");
    public static final SoundEvent ILLUSIONER_DEATH = entity("illusioner.death");
    public static final SoundEvent ILLUSIONER_CAST_SPELL = entity("illusioner.cast_spell");
    public static final SoundEvent ILLUSIONER_PREPARE_BLINDNESS = entity("illusioner.prepare_blindness");
    public static final SoundEvent ILLUSIONER_PREPARE_MIRROR = entity("illusioner.prepare_mirror");

    private SoundEvents() {
    }

    /**
     * Each event is built in the minecraft namespace under entity.<name> and never registered,
     * where Minecraft's SoundEvents puts each one in the sound event registry.
     */
    private static SoundEvent entity(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace("entity." + name));
    }
}

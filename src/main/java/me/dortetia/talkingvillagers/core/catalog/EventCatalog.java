/*
 * Builds a fixed registry of voice events when the class loads. Each public constant calls
 * register, which creates a VoiceEvent from an id, the entity kinds it applies to and an optional
 * parent, then stores it in EVENTS under that id. byId, all and forKind all read that one map.
 * Static initializers run top to bottom, so EVENTS and the shared kind sets must be declared
 * before the first register call, and a parent must be a constant declared above its child.
 */
package me.dortetia.talkingvillagers.core.catalog;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public final class EventCatalog {

    private EventCatalog() {}

    /**
     * LinkedHashMap keeps declaration order, so all() and forKind() list events in the order the
     * constants appear; a repeated id would replace the earlier map entry while the earlier
     * constant kept its own object.
     */
    private static final Map<String, VoiceEvent> EVENTS = new LinkedHashMap<>();

    private static final Set<EntityKind> ALL = EnumSet.allOf(EntityKind.class);

    private static final Set<EntityKind> MERCHANTS =
            EnumSet.of(EntityKind.VILLAGER, EntityKind.WANDERING_TRADER);

    private static final Set<EntityKind> SPELLCASTERS =
            EnumSet.of(EntityKind.EVOKER, EntityKind.ILLUSIONER);

    /**
     * Every kind except the two merchants, used below for the events only hostile mobs get.
     */
    public static final Set<EntityKind> HOSTILE =
            EnumSet.of(EntityKind.WITCH, EntityKind.PILLAGER, EntityKind.VINDICATOR,
                    EntityKind.EVOKER, EntityKind.ILLUSIONER);

    /**
     * Events on ALL apply to every kind, so forKind returns ambient, hurt and death whatever kind
     * it is given.
     */
    public static final VoiceEvent AMBIENT = register("ambient", ALL);
    public static final VoiceEvent HURT = register("hurt", ALL);
    public static final VoiceEvent DEATH = register("death", ALL);
    /**
     * Every kind except the wandering trader, spelled out because none of the shared sets matches
     * it.
     */
    public static final VoiceEvent CELEBRATE = register("celebrate", EnumSet.of(EntityKind.VILLAGER,
            EntityKind.WITCH, EntityKind.PILLAGER, EntityKind.VINDICATOR,
            EntityKind.EVOKER, EntityKind.ILLUSIONER));

    public static final VoiceEvent GREETING = register("greeting", MERCHANTS);
    public static final VoiceEvent RANDOM = register("random", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent GOSSIP = register("gossip", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent YES = register("yes", MERCHANTS);
    public static final VoiceEvent NO = register("no", MERCHANTS);
    public static final VoiceEvent TRADE = register("trade", MERCHANTS);
    public static final VoiceEvent TRADE_SUCCESS = register("trade_success", MERCHANTS);
    public static final VoiceEvent LEVEL_UP = register("level_up", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent HERO = register("hero", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent HERO_GIFT = register("hero_gift", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent GOOD_WEATHER = register("good_weather", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent BAD_WEATHER = register("bad_weather", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent SLEEP = register("sleep", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent WAKE_UP = register("wake_up", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent PANIC = register("panic", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent GROW_UP = register("grow_up", EnumSet.of(EntityKind.VILLAGER));

    /**
     * Mixes a hostile kind with a merchant, so neither HOSTILE nor MERCHANTS fits here.
     */
    public static final VoiceEvent DRINK_POTION =
            register("drink_potion", EnumSet.of(EntityKind.WITCH, EntityKind.WANDERING_TRADER));
    public static final VoiceEvent THROW_POTION = register("throw_potion", EnumSet.of(EntityKind.WITCH));
    public static final VoiceEvent LAUGH = register("laugh", EnumSet.of(EntityKind.WITCH));
    public static final VoiceEvent DISAPPEAR = register("disappear", EnumSet.of(EntityKind.WANDERING_TRADER));

    /**
     * ILLAGERS is passed as it is; VoiceEvent copies it, so the event never shares the enum's set.
     */
    public static final VoiceEvent SPOT_PLAYER = register("spot_player", EntityKind.ILLAGERS);
    public static final VoiceEvent ATTACK = register("attack", EntityKind.ILLAGERS);
    public static final VoiceEvent CHARGE = register("charge", EnumSet.of(EntityKind.PILLAGER));
    public static final VoiceEvent RAID_HORN = register("raid_horn", EntityKind.ILLAGERS);

    public static final VoiceEvent CAST_SPELL = register("cast_spell", SPELLCASTERS);
    /**
     * The third argument is the parent event; spell-specific events point to cast_spell, whose
     * kinds cover both evoker and illusioner.
     */
    public static final VoiceEvent SUMMON_VEX = register("summon_vex", EnumSet.of(EntityKind.EVOKER), CAST_SPELL);
    public static final VoiceEvent FANGS = register("fangs", EnumSet.of(EntityKind.EVOKER), CAST_SPELL);
    public static final VoiceEvent MIRROR = register("mirror", EnumSet.of(EntityKind.ILLUSIONER), CAST_SPELL);

    /**
     * Parents can chain: following parent from raid_idle reaches idle, then ambient, whose parent
     * is empty.
     */
    public static final VoiceEvent IDLE = register("idle", HOSTILE, AMBIENT);
    public static final VoiceEvent COMBAT = register("combat", HOSTILE, AMBIENT);
    public static final VoiceEvent RAID_IDLE = register("raid_idle", HOSTILE, IDLE);
    public static final VoiceEvent LOST_TARGET = register("lost_target", HOSTILE);
    public static final VoiceEvent LOW_HEALTH = register("low_health", HOSTILE);
    public static final VoiceEvent VICTORY = register("victory", HOSTILE);
    public static final VoiceEvent ALLY_DIED = register("ally_died", HOSTILE);

    /**
     * In every declaration here a child's kinds lie within its parent's, e.g. patrol's four
     * illagers within idle's five hostile kinds; register does not check this.
     */
    public static final VoiceEvent PATROL = register("patrol", EntityKind.ILLAGERS, IDLE);
    public static final VoiceEvent PATROL_LEADER =
            register("patrol_leader", EntityKind.ILLAGERS, PATROL);
    public static final VoiceEvent CHARGE_AT =
            register("charge_at", EnumSet.of(EntityKind.VINDICATOR), SPOT_PLAYER);
    public static final VoiceEvent JOHNNY =
            register("johnny", EnumSet.of(EntityKind.VINDICATOR), COMBAT);
    public static final VoiceEvent RETREAT =
            register("retreat", EnumSet.of(EntityKind.EVOKER), COMBAT);
    /**
     * Events declared without a parent, like wololo, get Optional.empty() as their parent.
     */
    public static final VoiceEvent WOLOLO = register("wololo", EnumSet.of(EntityKind.EVOKER));
    public static final VoiceEvent BLINDNESS =
            register("blindness", EnumSet.of(EntityKind.ILLUSIONER), CAST_SPELL);
    public static final VoiceEvent BREW =
            register("brew", EnumSet.of(EntityKind.WITCH), IDLE);
    public static final VoiceEvent HEAL_SELF =
            register("heal_self", EnumSet.of(EntityKind.WITCH), DRINK_POTION);
    public static final VoiceEvent DRINK_OTHER =
            register("drink_other", EnumSet.of(EntityKind.WITCH), DRINK_POTION);
    public static final VoiceEvent HEAL_ALLY =
            register("heal_ally", EnumSet.of(EntityKind.WITCH), THROW_POTION);
    public static final VoiceEvent PANIC_LOOP =
            register("panic_loop", EnumSet.of(EntityKind.VILLAGER), PANIC);
    public static final VoiceEvent PRE_RAID =
            register("pre_raid", EnumSet.of(EntityKind.VILLAGER), PANIC);
    public static final VoiceEvent HIDE = register("hide", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent WORK =
            register("work", EnumSet.of(EntityKind.VILLAGER), RANDOM);
    public static final VoiceEvent PLAY =
            register("play", EnumSet.of(EntityKind.VILLAGER), RANDOM);
    public static final VoiceEvent MEET =
            register("meet", EnumSet.of(EntityKind.VILLAGER), GOSSIP);
    public static final VoiceEvent ATTACKED_BY_PLAYER =
            register("attacked_by_player", EnumSet.of(EntityKind.VILLAGER), HURT);
    public static final VoiceEvent SPOT_ZOMBIE =
            register("spot_zombie", EnumSet.of(EntityKind.VILLAGER), PANIC);
    public static final VoiceEvent SPOT_RAIDER =
            register("spot_raider", EnumSet.of(EntityKind.VILLAGER), PANIC);
    public static final VoiceEvent VILLAGER_DIED =
            register("villager_died", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent CURED =
            register("cured", EnumSet.of(EntityKind.VILLAGER), CELEBRATE);
    public static final VoiceEvent LOVE =
            register("love", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent GREETING_FRIENDLY =
            register("greeting_friendly", EnumSet.of(EntityKind.VILLAGER), GREETING);
    public static final VoiceEvent GREETING_UNFRIENDLY =
            register("greeting_unfriendly", EnumSet.of(EntityKind.VILLAGER), GREETING);
    public static final VoiceEvent TRADE_UNFRIENDLY =
            register("trade_unfriendly", EnumSet.of(EntityKind.VILLAGER), TRADE);
    public static final VoiceEvent CHEER =
            register("cheer", EnumSet.of(EntityKind.VILLAGER));
    public static final VoiceEvent MONSTER_KILLED =
            register("monster_killed", EnumSet.of(EntityKind.VILLAGER), CHEER);

    /**
     * Shorthand for a root event: passes a null parent, which the three-argument form wraps as
     * Optional.empty().
     */
    private static VoiceEvent register(final String id, final Set<EntityKind> kinds) {
        return register(id, kinds, null);
    }

    /**
     * Creates the event and records it under its id; it does not check for duplicate ids.
     */
    private static VoiceEvent register(
            final String id, final Set<EntityKind> kinds, final VoiceEvent parent) {
        final VoiceEvent event = new VoiceEvent(id, kinds, Optional.ofNullable(parent));
        EVENTS.put(id, event);
        return event;
    }

    /**
     * An unknown id, null included, gives an empty result; the converter relies on this to skip
     * sound files whose event folder has no matching event.
     */
    public static Optional<VoiceEvent> byId(final String id) {
        return Optional.ofNullable(EVENTS.get(id));
    }

    /**
     * Read-only view backed by EVENTS, in declaration order; callers cannot add or remove events
     * through it.
     */
    public static Collection<VoiceEvent> all() {
        return Collections.unmodifiableCollection(EVENTS.values());
    }

    /**
     * Scans every event in declaration order and keeps those whose kinds contain kind; e.g.
     * WANDERING_TRADER gets ambient, hurt, death, greeting, yes, no, trade, trade_success,
     * drink_potion and disappear. Stream.toList makes the result unmodifiable.
     */
    public static List<VoiceEvent> forKind(final EntityKind kind) {
        return EVENTS.values().stream().filter(event -> event.appliesTo(kind)).toList();
    }
}

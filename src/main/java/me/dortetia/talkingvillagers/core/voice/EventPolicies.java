/*
 * Maps events to timing policies in a static table keyed by event id and filled once at class
 * load, and holds the tick and distance constants that Chatter reads; callers look up a policy
 * with of(event) and pass it to the speaker state. Because keys are ids, a second put for the same
 * id replaces the first.
 */
package me.dortetia.talkingvillagers.core.voice;

import java.util.HashMap;
import java.util.Map;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;

/**
 * Per-event timing policy: how often a broadcast may repeat, whether it interrupts, and the
 * base chance a villager is willing to speak it. Events without an entry use
 * {@link EventPolicy#ALWAYS}.
 */
public final class EventPolicies {

    /** Ticks between idle ambient lines. */
    public static final int AMBIENT_INTERVAL = 300;
    /** Ticks between hostile idle ambient lines. */
    public static final int HOSTILE_AMBIENT_INTERVAL = 600;
    /** Radius within which "how crowded" is measured. */
    public static final double CROWD_RADIUS = 32.0;
    /** Distance within which a player is greeted. */
    public static final double GREETING_DISTANCE = 5.0;
    /** Fastest/slowest gap (ticks) between a villager's random small-talk lines. */
    public static final int MIN_RANDOM_CHAT_DELAY = 300;
    /**
     * Chatter draws the gap with nextInt(min, max), whose upper bound is exclusive, so gaps run
     * from 300 to 4999 ticks, roughly 15 seconds to just over four minutes at 20 ticks a second.
     */
    public static final int MAX_RANDOM_CHAT_DELAY = 5000;
    /** Reputation thresholds for the reputation greeting lines. */
    public static final int UNFRIENDLY_REPUTATION = -30;
    /**
     * Both bounds are inclusive in Chatter.greeting: a reputation of -30 or lower gives the
     * unfriendly greeting, 30 or higher the friendly one, and anything between, or an unknown
     * reputation, the plain greeting.
     */
    public static final int FRIENDLY_REPUTATION = 30;

    /**
     * Written only by the static block below and read afterwards by of, so lookups see a fixed
     * table.
     */
    private static final Map<String, EventPolicy> POLICIES = new HashMap<>();

    static {
        // Arguments are the cooldown in ticks, the speaking chance, then whether the line
        // interrupts; hurt may repeat every half second and always cuts in.
        put(EventCatalog.HURT, new EventPolicy(10, 1.0, true));
        // A zero cooldown combined with interrupting marks one-off moments such as death, the raid
        // horn or curing, which impose no spacing between occurrences.
        put(EventCatalog.DEATH, new EventPolicy(0, 1.0, true));
        // All three greeting variants get the same five-minute cooldown and 0.4 chance, whichever
        // one Chatter.greeting chooses.
        put(EventCatalog.GREETING, new EventPolicy(6000, 0.4, false));
        put(EventCatalog.GREETING_FRIENDLY, new EventPolicy(6000, 0.4, false));
        put(EventCatalog.GREETING_UNFRIENDLY, new EventPolicy(6000, 0.4, false));
        put(EventCatalog.ATTACKED_BY_PLAYER, new EventPolicy(60, 1.0, true));
        put(EventCatalog.SPOT_ZOMBIE, new EventPolicy(200, 1.0, true));
        put(EventCatalog.SPOT_RAIDER, new EventPolicy(200, 1.0, true));
        put(EventCatalog.PRE_RAID, new EventPolicy(0, 1.0, true));
        put(EventCatalog.VILLAGER_DIED, new EventPolicy(200, 0.8, true));
        put(EventCatalog.CHEER, new EventPolicy(300, 0.6, false));
        put(EventCatalog.MONSTER_KILLED, new EventPolicy(200, 1.0, true));
        put(EventCatalog.CURED, new EventPolicy(0, 1.0, true));
        put(EventCatalog.LOVE, new EventPolicy(200, 0.5, false));
        put(EventCatalog.HERO, new EventPolicy(2000, 0.5, false));
        put(EventCatalog.GOSSIP, new EventPolicy(1200, 0.5, false));
        put(EventCatalog.YES, new EventPolicy(20, 1.0, false));
        put(EventCatalog.NO, new EventPolicy(20, 1.0, false));
        put(EventCatalog.TRADE_SUCCESS, new EventPolicy(40, 1.0, false));
        put(EventCatalog.CELEBRATE, new EventPolicy(100, 1.0, false));
        put(EventCatalog.SLEEP, new EventPolicy(1200, 0.3, false));
        put(EventCatalog.WAKE_UP, new EventPolicy(1200, 0.3, false));
        put(EventCatalog.PANIC, new EventPolicy(200, 1.0, true));
        put(EventCatalog.GROW_UP, new EventPolicy(0, 1.0, true));
        put(EventCatalog.LEVEL_UP, new EventPolicy(0, 1.0, true));
        put(EventCatalog.DRINK_POTION, new EventPolicy(200, 1.0, false));
        put(EventCatalog.THROW_POTION, new EventPolicy(100, 0.4, false));
        put(EventCatalog.LAUGH, new EventPolicy(200, 0.7, true));
        put(EventCatalog.SPOT_PLAYER, new EventPolicy(400, 1.0, false));
        put(EventCatalog.ATTACK, new EventPolicy(100, 0.3, false));
        put(EventCatalog.CHARGE, new EventPolicy(200, 0.3, false));
        put(EventCatalog.CAST_SPELL, new EventPolicy(100, 1.0, false));
        put(EventCatalog.SUMMON_VEX, new EventPolicy(100, 1.0, false));
        put(EventCatalog.FANGS, new EventPolicy(100, 1.0, false));
        put(EventCatalog.MIRROR, new EventPolicy(100, 1.0, false));
        put(EventCatalog.RAID_HORN, new EventPolicy(0, 1.0, true));
        put(EventCatalog.COMBAT, new EventPolicy(160, 1.0, false));
        put(EventCatalog.JOHNNY, new EventPolicy(160, 1.0, false));
        put(EventCatalog.LOST_TARGET, new EventPolicy(600, 1.0, false));
        put(EventCatalog.LOW_HEALTH, new EventPolicy(1200, 1.0, false));
        put(EventCatalog.VICTORY, new EventPolicy(0, 1.0, true));
        put(EventCatalog.ALLY_DIED, new EventPolicy(200, 0.6, false));
        put(EventCatalog.CHARGE_AT, new EventPolicy(400, 1.0, false));
        put(EventCatalog.RETREAT, new EventPolicy(300, 0.7, false));
        put(EventCatalog.BLINDNESS, new EventPolicy(100, 1.0, false));
        put(EventCatalog.HEAL_SELF, new EventPolicy(200, 1.0, false));
        put(EventCatalog.DRINK_OTHER, new EventPolicy(200, 1.0, false));
        put(EventCatalog.HEAL_ALLY, new EventPolicy(200, 0.5, false));
    }

    private EventPolicies() {
    }

    /**
     * Keys by id rather than by the event object, so lookups depend only on the id string.
     */
    private static void put(VoiceEvent event, EventPolicy policy) {
        POLICIES.put(event.id(), policy);
    }

    /**
     * Unknown events fall back to ALWAYS: no cooldown, a chance of 1.0 and no interrupting.
     */
    public static EventPolicy of(VoiceEvent event) {
        return POLICIES.getOrDefault(event.id(), EventPolicy.ALWAYS);
    }
}

/*
 * Decides what a hostile mob talks about and, tick by tick, which combat line it actually says.
 * ambientEvent maps a Situation snapshot to a topic by fixed priority, while tick drives spoken
 * lines from the SpeakerState owned by that mob. tick first latches the low-health flag, then
 * always runs fightEvent, which compares the stored inCombat flag with the current one to detect
 * when a fight starts or ends. Call it once per tick with the same SpeakerState each time, because
 * every transition is read from the previous call.
 */
package me.dortetia.talkingvillagers.core.voice;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;

public final class HostileChatter {
    /**
     * nextInt excludes the upper bound, so the gap between fight lines is 160 to 299 ticks.
     */
    public static final int MIN_COMBAT_DELAY = 160;
    public static final int MAX_COMBAT_DELAY = 300;
    /**
     * The low-health line is said on falling below 0.3, and the flag resets only above 0.6. Health
     * going 0.25, 0.35, 0.28 speaks once; only a rise to 0.65 allows it again.
     */
    public static final float LOW_HEALTH = 0.3f;
    public static final float RECOVERED_HEALTH = 0.6f;
    /**
     * An evoker retreats only when the target is strictly closer than this. An empty distance
     * never triggers it.
     */
    public static final double RETREAT_DISTANCE = 8;
    private static final int VICTORY_GRACE_TICKS = 100; // 5 s since the last kill counts as a victory

    private HostileChatter() {
    }

    public record Situation(long gameTime, boolean fighting, OptionalDouble targetDistance, boolean inRaid,
                            boolean patrolling, boolean patrolLeader, float healthFraction, boolean johnny) {
    }

    /**
     * What the mob talks about right now, independent of whether it actually speaks.
     */
    public static VoiceEvent ambientEvent(EntityKind kind, Situation situation) {
        // Priority is fighting, then raid, then patrol leader (for any kind), then a patrolling
        // illager, then the witch's brew, then idle.
        if (situation.fighting()) {
            return situation.johnny() ? EventCatalog.JOHNNY : EventCatalog.COMBAT;
        }
        if (situation.inRaid()) {
            return EventCatalog.RAID_IDLE;
        }
        if (situation.patrolLeader()) {
            return EventCatalog.PATROL_LEADER;
        }
        if (situation.patrolling() && EntityKind.ILLAGERS.contains(kind)) {
            return EventCatalog.PATROL;
        }
        return kind == EntityKind.WITCH ? EventCatalog.BREW : EventCatalog.IDLE;
    }

    /**
     * One combat tick for a hostile: engage, lose the target, low health, victory, retreat.
     */
    public static Optional<VoiceEvent> tick(
            EntityKind kind, SpeakerState state, Situation situation, RandomGenerator random
    ) {
        boolean speak = false;
        if (situation.healthFraction() > RECOVERED_HEALTH) {
            state.setLowHealthSaid(false);
        } else if (situation.healthFraction() < LOW_HEALTH && !state.lowHealthSaid()) {
            state.setLowHealthSaid(true);
            speak = true;
        }
        // Runs even when the low-health line wins, so the combat flag and the schedule still
        // advance on that tick.
        Optional<VoiceEvent> fight = fightEvent(kind, state, situation, random);
        // Low health takes precedence over any fight line: lowHealthSaid is already latched,
        // so the line is said now or not at all.
        return speak ? Optional.of(EventCatalog.LOW_HEALTH) : fight;
    }

    private static Optional<VoiceEvent> fightEvent(
            EntityKind kind, SpeakerState state, Situation situation, RandomGenerator random
    ) {
        // The fight-line interval is re-rolled whenever combat starts.
        long now = situation.gameTime();
        // Read before it is overwritten; the start and end checks below depend on the value from
        // the previous call.
        boolean wasFighting = state.inCombat();
        state.setInCombat(situation.fighting());

        if (wasFighting && !situation.fighting()) {
            // With the last kill at 1000, now 1080 gives 80 < 100, which is a victory and stays
            // silent; now 1100 gives LOST_TARGET.
            boolean won = now - state.lastVictory() < VICTORY_GRACE_TICKS;
            return won ? Optional.empty() : Optional.of(EventCatalog.LOST_TARGET);
        }
        if (!situation.fighting()) {
            return Optional.empty();
        }
        if (!wasFighting) {
            scheduleCombatLine(state, now, random);
            return Optional.empty(); // combat just started: only schedule the first line
        }
        // Checked before the scheduled line and leaves nextCombatLine unchanged, so a retreat does
        // not delay the next fight line.
        if (kind == EntityKind.EVOKER
                && situation.targetDistance().stream().anyMatch(d -> d < RETREAT_DISTANCE)
                && state.mayVoice(
                EventCatalog.RETREAT, EventPolicies.of(EventCatalog.RETREAT), now, random
        )) {
            return Optional.of(EventCatalog.RETREAT);
        }
        if (now >= state.nextCombatLine()) {
            scheduleCombatLine(state, now, random);
            return Optional.of(situation.johnny() ? EventCatalog.JOHNNY : EventCatalog.COMBAT);
        }
        return Optional.empty();
    }

    private static void scheduleCombatLine(SpeakerState state, long now, RandomGenerator random) {
        state.setNextCombatLine(now + random.nextInt(MIN_COMBAT_DELAY, MAX_COMBAT_DELAY));
    }
}

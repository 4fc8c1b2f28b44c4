package me.dortetia.talkingvillagers.core.voice;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;

/**
 * Everything one voiced entity remembers between ticks: until when it is speaking, when each event
 * was last spoken, which line each event last gave, and — for villagers — what it is doing, when it
 * may next give an alarm line and when it may next think out loud.
 */
public final class SpeakerState {
    private long busyUntil;
    /**
     * Both maps are keyed by event id. A missing entry means the event never spoke.
     */
    private final Map<String, Long> lastSpoken = new HashMap<>();
    private final Map<String, Integer> lastLine = new HashMap<>();
    /**
     * -1 lies before any game time, so a check against it passes at once.
     */
    private long nextRandomChat = -1;
    private VillagerActivity activity = VillagerActivity.IDLE;
    private long nextAlarmLine;
    private boolean inCombat;
    private boolean lowHealthSaid;
    private long nextCombatLine = -1;
    /**
     * Half of Long.MIN_VALUE keeps gameTime - lastVictory from overflowing. A mob that never won
     * is therefore never inside the victory grace window.
     */
    private long lastVictory = Long.MIN_VALUE / 2;
    /**
     * Starts null, so alreadyFailedFor(null) is true before any failure is recorded.
     */
    private Object failedAssignmentFor;

    /** Whether a line is still playing. */
    public boolean isSpeaking(long gameTime) {
        return gameTime < busyUntil;
    }

    /** Whether the event's cooldown has elapsed (says nothing about the current line). */
    public boolean isReady(VoiceEvent event, EventPolicy policy, long gameTime) {
        Long last = lastSpoken.get(event.id());
        // E.g. with a cooldown of 200 and the last line at tick 1000, the event is ready again
        // from tick 1200.
        return last == null || gameTime - last >= policy.cooldownTicks();
    }

    /** Whether the event may be spoken right now: not busy, off cooldown, and the dice roll. */
    public boolean mayVoice(VoiceEvent event, EventPolicy policy, long gameTime, RandomGenerator random) {
        // Interrupting events ignore a playing line, but the cooldown and the chance still apply.
        if (!policy.interrupts() && isSpeaking(gameTime)) {
            return false;
        }
        // The random draw is short-circuited, so it is taken only once the event is off cooldown.
        return isReady(event, policy, gameTime) && random.nextDouble() < policy.chance();
    }

    /** The line this event last used. */
    public OptionalInt lastLine(String eventId) {
        Integer index = lastLine.get(eventId);
        return index == null ? OptionalInt.empty() : OptionalInt.of(index);
    }

    /** Record that the event spoke and that the entity is busy for the clip's length. */
    public void spoke(VoiceEvent requested, String lineEventId, int lineIndex, long gameTime, int durationTicks) {
        // busyUntil is exclusive: a 40-tick clip started at 1000 keeps the entity speaking through
        // tick 1039.
        busyUntil = gameTime + durationTicks;
        // The cooldown is keyed by the requested event, the line memory by the event the line came
        // from. The two may differ.
        lastSpoken.put(requested.id(), gameTime);
        lastLine.put(lineEventId, lineIndex);
    }

    public long nextRandomChat() {
        return nextRandomChat;
    }

    public void setNextRandomChat(long gameTime) {
        nextRandomChat = gameTime;
    }

    public VillagerActivity activity() {
        return activity;
    }

    public void setActivity(VillagerActivity activity) {
        this.activity = activity;
    }

    public long nextAlarmLine() {
        return nextAlarmLine;
    }

    public void setNextAlarmLine(long gameTime) {
        this.nextAlarmLine = gameTime;
    }

    public boolean inCombat() {
        return inCombat;
    }

    public void setInCombat(boolean inCombat) {
        this.inCombat = inCombat;
    }

    public boolean lowHealthSaid() {
        return lowHealthSaid;
    }

    public void setLowHealthSaid(boolean lowHealthSaid) {
        this.lowHealthSaid = lowHealthSaid;
    }

    public long nextCombatLine() {
        return nextCombatLine;
    }

    public void setNextCombatLine(long gameTime) {
        this.nextCombatLine = gameTime;
    }

    public long lastVictory() {
        return lastVictory;
    }

    public void setLastVictory(long gameTime) {
        this.lastVictory = gameTime;
    }

    /**
     * Whether this voice already produced no fitting assignment for the given pack snapshot. The
     * snapshot is compared by identity.
     */
    public boolean alreadyFailedFor(Object packSnapshot) {
        return failedAssignmentFor == packSnapshot;
    }

    public void assignmentFailedFor(Object packSnapshot) {
        this.failedAssignmentFor = packSnapshot;
    }
}

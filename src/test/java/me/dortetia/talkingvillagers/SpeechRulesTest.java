/*
 * Tests the speech rules without a running game: LineSelector choosing a line, SpeakerState timing
 * cooldowns and the line in progress, Chatter deciding what a villager says, and HostileChatter
 * deciding for hostile mobs. Each call gets explicit tick times and the LUCKY generator, so every
 * boundary can be checked to the exact tick.
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.core.catalog.EventCatalog.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.Set;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.LineConditions;
import me.dortetia.talkingvillagers.core.model.PitchRange;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceLine;
import me.dortetia.talkingvillagers.core.model.Weather;
import me.dortetia.talkingvillagers.core.select.LineContext;
import me.dortetia.talkingvillagers.core.select.LineSelector;
import me.dortetia.talkingvillagers.core.select.PickedLine;
import me.dortetia.talkingvillagers.core.voice.Chatter;
import me.dortetia.talkingvillagers.core.voice.EventPolicies;
import me.dortetia.talkingvillagers.core.voice.EventPolicy;
import me.dortetia.talkingvillagers.core.voice.HostileChatter;
import me.dortetia.talkingvillagers.core.voice.SpeakerState;
import me.dortetia.talkingvillagers.core.voice.Threat;
import me.dortetia.talkingvillagers.core.voice.VillagerActivity;

import org.junit.jupiter.api.Test;

/** The rules speech rests on: which line, when an event may speak again, what a mob decides to say. */
class SpeechRulesTest {

    /** Every chance passes and every delay is the shortest. */
    private static final RandomGenerator LUCKY = () -> 0L;

    @Test
    void linesComeFromTheNearestEventWithFittingLinesAndAvoidTheLastOne() {
        VoiceLine first = VoiceLine.of("sounds/a.ogg"), second = VoiceLine.of("sounds/b.ogg");
        VoiceLine farmer = line("farmer", Set.of("farmer"), Optional.empty());
        VoiceLine rain = line("rain", Set.of(), Optional.of(Weather.RAIN));
        Voice voice = new Voice("v", "V", Set.of(EntityKind.VILLAGER), Gender.MALE, false, Optional.empty(),
                PitchRange.DEFAULT, 1, Map.of("hurt", List.of(first, second), "trade", List.of(farmer, rain)));
        // attacked_by_player has no lines: its parent hurt speaks, not the line hurt said last.
        assertEquals(Optional.of(new PickedLine(HURT, 1, second)), LineSelector.pick(voice, ATTACKED_BY_PLAYER,
                LineContext.NONE, id -> id.equals("hurt") ? OptionalInt.of(0) : OptionalInt.empty(), LUCKY));
        // Conditioned lines only where they hold; thunder counts as rain.
        assertEquals(rain, pick(voice, TRADE_UNFRIENDLY, "minecraft:librarian", Weather.THUNDER).orElseThrow().line());
        assertEquals(farmer, pick(voice, TRADE, "farmer", Weather.CLEAR).orElseThrow().line());
        // In clear weather a librarian fits neither conditioned line, and the result is empty
        // rather than an unconditioned fallback.
        assertTrue(pick(voice, TRADE, "librarian", Weather.CLEAR).isEmpty());
    }

    @Test
    void eventsWaitForTheirCooldownAndLinesThatDoNotInterruptForTheCurrentLine() {
        SpeakerState state = new SpeakerState();
        // Speaking at 1000 with length 50 blocks TRADE until 1050, when the line has ended.
        // SPOT_PLAYER's own cooldown keeps it blocked until 1400. VILLAGER_DIED may interrupt at
        // 1001.
        state.spoke(SPOT_PLAYER, "spot_player", 0, 1000, 50);
        assertFalse(state.mayVoice(TRADE, EventPolicies.of(TRADE), 1049, LUCKY));
        assertTrue(state.mayVoice(TRADE, EventPolicies.of(TRADE), 1050, LUCKY));
        assertTrue(state.mayVoice(VILLAGER_DIED, EventPolicies.of(VILLAGER_DIED), 1001, LUCKY));
        assertFalse(state.mayVoice(SPOT_PLAYER, EventPolicies.of(SPOT_PLAYER), 1399, LUCKY));
        assertTrue(state.mayVoice(SPOT_PLAYER, EventPolicies.of(SPOT_PLAYER), 1400, LUCKY));
        // A policy with 0.0 as its chance is refused at 2000, long after every wait, even with
        // LUCKY.
        assertFalse(state.mayVoice(TRADE, new EventPolicy(0, 0.0, true), 2000, LUCKY));
        // The cooldown belongs to the event asked for, the last line to the event the line came from.
        state.spoke(ATTACKED_BY_PLAYER, "hurt", 1, 3000, 10);
        // At 3059 the 10-tick line ended long ago, so only the cooldown on ATTACKED_BY_PLAYER can
        // be what still blocks it; HURT has no cooldown set and is ready at 3000.
        assertFalse(state.isReady(ATTACKED_BY_PLAYER, EventPolicies.of(ATTACKED_BY_PLAYER), 3059));
        assertTrue(state.isReady(HURT, EventPolicies.of(HURT), 3000));
        assertEquals(OptionalInt.of(1), state.lastLine("hurt"));
        assertEquals(OptionalInt.empty(), state.lastLine("attacked_by_player"));
    }

    @Test
    void villagersRaiseTheAlarmAtOnceThenRemindAndOtherwiseGreetOrChat() {
        SpeakerState state = new SpeakerState();
        // Ambient line at tick 0 lasting 100 ticks.
        state.spoke(AMBIENT, "ambient", 0, 0, 100);
        // The alarm comes at tick 10, while the ambient line is still playing, so it does not
        // wait.
        assertEquals(Optional.of(SPOT_ZOMBIE), decide(state, 10, VillagerActivity.PANIC, Threat.ZOMBIE, 20, 0));
        assertEquals(Optional.empty(), decide(state, 109, VillagerActivity.PANIC, Threat.ZOMBIE, 20, 0));
        // The reminder is refused at 109 and comes at 110, 100 ticks after the alarm.
        assertEquals(Optional.of(PANIC_LOOP), decide(state, 110, VillagerActivity.PANIC, Threat.ZOMBIE, 20, 0));
        // Calm: a player within 5 blocks is greeted after the reputation; small talk is first only scheduled.
        SpeakerState calm = new SpeakerState();
        // All three greetings at tick 0 come from the same state, so a decided greeting is not
        // recorded as spoken. Reputation -30 is unfriendly, 30 is friendly and 29 is plain.
        assertEquals(Optional.of(GREETING_UNFRIENDLY), decide(calm, 0, VillagerActivity.IDLE, Threat.NONE, 5, -30));
        assertEquals(Optional.of(GREETING_FRIENDLY), decide(calm, 0, VillagerActivity.IDLE, Threat.NONE, 5, 30));
        assertEquals(Optional.of(GREETING), decide(calm, 0, VillagerActivity.IDLE, Threat.NONE, 5, 29));
        // At 6 blocks no greeting is possible. The call at 1000 only schedules small talk, which
        // arrives 300 ticks later at 1300 with LUCKY's shortest delay.
        assertEquals(Optional.empty(), decide(calm, 1000, VillagerActivity.WORK, Threat.NONE, 6, 0));
        assertEquals(Optional.empty(), decide(calm, 1299, VillagerActivity.WORK, Threat.NONE, 6, 0));
        assertEquals(Optional.of(WORK), decide(calm, 1300, VillagerActivity.WORK, Threat.NONE, 6, 0));
        // The next small talk comes 300 ticks after WORK; the villager is idle in clear weather,
        // so it is GOOD_WEATHER.
        assertEquals(Optional.of(GOOD_WEATHER), decide(calm, 1600, VillagerActivity.IDLE, Threat.NONE, 6, 0));
    }

    @Test
    void hostilesSayLowHealthOnceAndLoseTheirTargetUnlessTheyWon() {
        SpeakerState state = new SpeakerState();
        assertEquals(Optional.empty(), fight(state, 0, true, 1.0f));
        // Health 0.2 gives LOW_HEALTH. At 160 the same health gives only COMBAT, so the warning is
        // not repeated.
        assertEquals(Optional.of(LOW_HEALTH), fight(state, 20, true, 0.2f));
        assertEquals(Optional.of(COMBAT), fight(state, 160, true, 0.2f));
        // Fighting turning false gives LOST_TARGET.
        assertEquals(Optional.of(LOST_TARGET), fight(state, 180, false, 0.5f));
        assertEquals(Optional.empty(), fight(state, 200, true, 0.5f));
        assertEquals(Optional.empty(), fight(state, 220, true, 0.7f));
        // LOW_HEALTH is said again at 0.1 only after health climbed back to 0.7 in between.
        assertEquals(Optional.of(LOW_HEALTH), fight(state, 240, true, 0.1f));
        state.setLastVictory(250);
        // With a victory at 250, losing the target at 349 says nothing.
        assertEquals(Optional.empty(), fight(state, 349, false, 1.0f));
        // The mood of an ambient sound: fighting first, then raid, patrol leader, patrol (illagers only).
        assertEquals(JOHNNY, HostileChatter.ambientEvent(EntityKind.VINDICATOR, situation(0, true, true, true, 1, true)));
        assertEquals(RAID_IDLE, HostileChatter.ambientEvent(EntityKind.PILLAGER, situation(0, false, true, true, 1, false)));
        assertEquals(PATROL, HostileChatter.ambientEvent(EntityKind.PILLAGER, situation(0, false, false, true, 1, false)));
        // A witch on patrol gets BREW, not PATROL, since the patrol mood is for illagers only.
        assertEquals(BREW, HostileChatter.ambientEvent(EntityKind.WITCH, situation(0, false, false, true, 1, false)));
    }

    private static VoiceLine line(String name, Set<String> professions, Optional<Weather> weather) {
        return new VoiceLine("sounds/" + name + ".ogg", Optional.empty(), Optional.empty(),
                new LineConditions(professions, weather));
    }

    /**
     * The last-line lookup is always empty here, so no line is avoided.
     */
    private static Optional<PickedLine> pick(Voice voice, VoiceEvent event, String profession, Weather weather) {
        return LineSelector.pick(voice, event, new LineContext(Optional.of(profession), Optional.of(weather)),
                id -> OptionalInt.empty(), LUCKY);
    }

    /**
     * The situation is fixed to clear weather with both flags after the weather set to true; only
     * time, activity, threat, distance and reputation vary.
     */
    private static Optional<VoiceEvent> decide(SpeakerState state, long time, VillagerActivity activity, Threat threat,
                                               double playerDistance, int reputation) {
        return Chatter.decide(state, new Chatter.Situation(time, OptionalDouble.of(playerDistance), false,
                Weather.CLEAR, true, true, activity, threat, OptionalInt.of(reputation)), LUCKY);
    }

    /**
     * A pillager fighting outside any raid or patrol, so only combat and health events apply.
     */
    private static Optional<VoiceEvent> fight(SpeakerState state, long time, boolean fighting, float health) {
        return HostileChatter.tick(EntityKind.PILLAGER, state, situation(time, fighting, false, false, health, false), LUCKY);
    }

    private static HostileChatter.Situation situation(long time, boolean fighting, boolean raid, boolean patrol,
                                                      float health, boolean johnny) {
        return new HostileChatter.Situation(time, fighting, OptionalDouble.empty(), raid, patrol, false, health, johnny);
    }
}

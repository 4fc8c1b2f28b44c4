package me.dortetia.talkingvillagers.core.voice;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.random.RandomGenerator;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.Weather;

/**
 * Decides what a villager should say, from a snapshot of the world.
 *
 * <p>An alarm activity switches to alarm chatter: a line sounds as soon as the alarm
 * begins, then repeats on a slow timer while the activity lasts.
 */
public final class Chatter {

    /** Game ticks between chatter decisions (once a second). */
    public static final int INTERVAL = 20;

    /** Chance, per decision, of a random conversation line once its timer has run out. */
    public static final double RANDOM_CHAT_CHANCE = 0.13;

    /** Of idle smalltalk, the share that is about the weather. */
    public static final double WEATHER_CHAT_CHANCE = 0.1;

    private Chatter() {
    }

    /**
     * What the villager should say this decision. The mutable {@code state} holds the
     * remembered activity, the alarm timer and the random-chat timer; everything else is
     * read off the world by the caller.
     */
    public static Optional<VoiceEvent> decide(SpeakerState state, Situation situation, RandomGenerator random) {
        long now = situation.gameTime();
        VillagerActivity previous = state.activity();
        // The activity is stored before any early return, so the next decision's alarm-start check
        // always compares against this decision.
        state.setActivity(situation.activity());
        if (situation.activity().isAlarm()) {
            // started is true on any change of activity, including a switch between two alarm
            // activities. The start line skips the isSpeaking check and sounds even during another
            // line.
            return alarm(state, situation, previous != situation.activity(), random);
        }
        // Outside alarms nothing is said while a line plays, and no timer advances.
        if (state.isSpeaking(now)) {
            return Optional.empty();
        }

        // A hero nearby comes before greetings and small talk
        if (situation.heroNearby() && state.mayVoice(EventCatalog.HERO, EventPolicies.of(EventCatalog.HERO), now, random)) {
            return Optional.of(EventCatalog.HERO);
        }

        // Greet nearby players, the reputation deciding between the three lines
        boolean playerClose = situation.nearestPlayerDistance().stream().anyMatch(d -> d <= EventPolicies.GREETING_DISTANCE);
        VoiceEvent greeting = greeting(situation.reputation());
        if (playerClose && state.mayVoice(greeting, EventPolicies.of(greeting), now, random)) {
            return Optional.of(greeting);
        }

        // Small talk: the first decision only schedules the timer
        if (!situation.smallTalk()) {
            return Optional.empty();
        }
        // A negative timer is treated as never scheduled. The decision that sets it says nothing,
        // so small talk never sounds on the first decision.
        if (state.nextRandomChat() < 0) {
            scheduleRandomChat(state, now, random);
            return Optional.empty();
        }
        // Once the timer is due, each decision rolls 13%. The timer only resets on success, so the
        // villager keeps rolling, about 7.7 decisions on average.
        if (now >= state.nextRandomChat() && random.nextDouble() < RANDOM_CHAT_CHANCE) {
            scheduleRandomChat(state, now, random);
            return Optional.of(smallTalk(situation, random));
        }
        return Optional.empty();
    }

    /**
     * Used for alarm reminders. PANIC maps to the looping event, not the PANIC start line.
     */
    public static VoiceEvent ambientEvent(VillagerActivity activity) {
        return switch (activity) {
            case PANIC -> EventCatalog.PANIC_LOOP;
            case PRE_RAID -> EventCatalog.PRE_RAID;
            case HIDE -> EventCatalog.HIDE;
            default -> EventCatalog.AMBIENT;
        };
    }

    /**
     * Both thresholds are inclusive: -30 is unfriendly and 30 is friendly. An unknown reputation
     * gets the plain greeting.
     */
    public static VoiceEvent greeting(OptionalInt reputation) {
        if (reputation.isPresent() && reputation.getAsInt() <= EventPolicies.UNFRIENDLY_REPUTATION) {
            return EventCatalog.GREETING_UNFRIENDLY;
        }
        if (reputation.isPresent() && reputation.getAsInt() >= EventPolicies.FRIENDLY_REPUTATION) {
            return EventCatalog.GREETING_FRIENDLY;
        }
        return EventCatalog.GREETING;
    }

    private static VoiceEvent smallTalk(Situation situation, RandomGenerator random) {
        return switch (situation.activity()) {
            case WORK -> EventCatalog.WORK;
            case PLAY -> EventCatalog.PLAY;
            case MEET -> EventCatalog.MEET;
            default -> {
                // Rain and thunder give BAD_WEATHER. Clear weather at night falls back to RANDOM,
                // so GOOD_WEATHER is only 10% of idle small talk on clear days.
                if (random.nextDouble() < WEATHER_CHAT_CHANCE) {
                    yield situation.weather() != Weather.CLEAR ? EventCatalog.BAD_WEATHER
                            : situation.daytime() ? EventCatalog.GOOD_WEATHER : EventCatalog.RANDOM;
                }
                yield EventCatalog.RANDOM;
            }
        };
    }

    private static Optional<VoiceEvent> alarm(SpeakerState state, Situation situation, boolean started,
                                              RandomGenerator random) {
        long now = situation.gameTime();
        VoiceEvent event;
        if (started) {
            // An alarm just began: sound it now and remember when to remind. A spotted
            // monster is named immediately, every later line stays generic.
            scheduleAlarm(state, situation.activity(), now, random);
            // Only the start line names the threat. A panic with any other threat, and any alarm
            // other than PANIC or PRE_RAID, gets a generic event.
            event = switch (situation.activity()) {
                case PANIC -> switch (situation.threat()) {
                    case ZOMBIE -> EventCatalog.SPOT_ZOMBIE;
                    case RAIDER -> EventCatalog.SPOT_RAIDER;
                    default -> EventCatalog.PANIC;
                };
                case PRE_RAID -> EventCatalog.PRE_RAID;
                default -> EventCatalog.HIDE;
            };
        } else if (now >= state.nextAlarmLine() && !state.isSpeaking(now)) {
            scheduleAlarm(state, situation.activity(), now, random);
            event = ambientEvent(situation.activity());
        } else {
            return Optional.empty();
        }
        return Optional.of(event);
    }

    private static void scheduleAlarm(SpeakerState state, VillagerActivity activity, long now,
                                      RandomGenerator random) {
        // Upper bounds are exclusive: PANIC waits 100–159 ticks (5 to 8 seconds), PRE_RAID
        // 120–199, and others 300–499.
        int delay = switch (activity) {
            case PANIC -> random.nextInt(100, 160);
            case PRE_RAID -> random.nextInt(120, 200);
            default -> random.nextInt(300, 500);
        };
        state.setNextAlarmLine(now + delay);
    }

    private static void scheduleRandomChat(SpeakerState state, long now, RandomGenerator random) {
        // Gives 300–4999 ticks, from 15 seconds to just under 250 seconds.
        state.setNextRandomChat(now + random.nextInt(EventPolicies.MIN_RANDOM_CHAT_DELAY,
                EventPolicies.MAX_RANDOM_CHAT_DELAY));
    }

    /**
     * Everything the decision needs, read off the world.
     *
     * @param nearestPlayerDistance distance to the closest player, if any
     * @param heroNearby            whether a hero player is near
     * @param smallTalk             whether this villager may chat without provocation
     * @param activity              the current activity, {@link VillagerActivity#IDLE} when calm
     * @param threat                the threat provoking a panic, {@link Threat#NONE} when calm
     * @param reputation            the nearby player's reputation, if known
     */
    public record Situation(
            long gameTime,
            OptionalDouble nearestPlayerDistance,
            boolean heroNearby,
            Weather weather,
            boolean daytime,
            boolean smallTalk,
            VillagerActivity activity,
            Threat threat,
            OptionalInt reputation) {

        /**
         * A calm situation carries an unknown reputation, so any greeting from it is the plain
         * one.
         */
        public static Situation calm(long gameTime, OptionalDouble nearestPlayerDistance, boolean heroNearby,
                                     Weather weather, boolean daytime, boolean smallTalk) {
            return new Situation(gameTime, nearestPlayerDistance, heroNearby, weather, daytime,
                    smallTalk, VillagerActivity.IDLE, Threat.NONE, OptionalInt.empty());
        }
    }
}

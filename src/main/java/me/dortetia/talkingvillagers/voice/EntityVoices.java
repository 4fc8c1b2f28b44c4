package me.dortetia.talkingvillagers.voice;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.SplittableRandom;
import java.util.WeakHashMap;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.language.LanguageChooser;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.model.Weather;
import me.dortetia.talkingvillagers.core.pack.PackIndex;
import me.dortetia.talkingvillagers.core.select.LineContext;
import me.dortetia.talkingvillagers.core.voice.Chatter;
import me.dortetia.talkingvillagers.core.voice.EventPolicies;
import me.dortetia.talkingvillagers.core.voice.HostileChatter;
import me.dortetia.talkingvillagers.core.voice.SpeakerState;
import me.dortetia.talkingvillagers.core.voice.Threat;
import me.dortetia.talkingvillagers.core.voice.VillagerActivity;
import me.dortetia.talkingvillagers.core.voice.VoiceAssigner;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.language.LanguageResolver;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;
import me.dortetia.talkingvillagers.server.SpeechService;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.schedule.Activity;

import org.jspecify.annotations.Nullable;

/**
 * The glue between Minecraft entities and the voice layer.
 *
 * <p>It reads world state (kind, memories, threats, weather, surroundings)
 * into situation snapshots, lets the pure {@link Chatter} decisions choose,
 * and speaks through {@link #onEvent}.
 *
 * <p>Identity is lazy: {@link #voice} assigns on first use and persists it
 * as a {@link VoiceIdentity}.
 */
public final class EntityVoices {
    /**
     * Radius used when counting which voices nearby entities already use.
     */
    private static final double NEIGHBOURHOOD = 48.0;

    // Hide lines are spoken at reduced volume.
    private static final float HIDE_VOLUME = 0.5f;
    private static final double ALLY_RADIUS = 16.0;
    private static final int CHEER_INTERVAL = 100;
    /**
     * Weak keys, so a player's cheer timestamp disappears once nothing else holds the player.
     */
    private static final Map<Player, Long> LAST_CHEER = new WeakHashMap<>();
    // Speech state per entity. Weak keys: entries vanish as entities unload.
    private static final Map<Entity, SpeakerState> STATES = new WeakHashMap<>();

    // Cured villagers waiting for their line, mapped to the tick it becomes
    // due; entries are dropped once CURED_TIMEOUT ticks past due.
    private static final Map<Entity, Long> PENDING_CURED = new WeakHashMap<>();
    private static final int CURED_DELAY = 20;
    private static final int CURED_TIMEOUT = 700;

    private static final SplittableRandom RANDOM = new SplittableRandom();
    // Chatter only runs while a living player is this close.
    private static final double HEARING_RANGE = 48.0;

    private EntityVoices() {}

    /**
     * The entity's kind, if it has one and the server config enables it.
     */
    public static Optional<EntityKind> kindOf(Entity entity) {
        return EntityKinds.of(entity).filter(Configs.server()::isEnabled);
    }

    private static Optional<ResolvedVoice> enabledVoice(PackIndex index, VoiceRef ref) {
        return Configs.server().isVoiceEnabled(ref) ? index.voice(ref) : Optional.empty();
    }

    /** The entity's mutable speech state, created on first use. */
    public static SpeakerState state(Entity entity) {
        return STATES.computeIfAbsent(entity, key -> new SpeakerState());
    }

    /**
     * The entity's voice, assigning one when the identity needs it. A failed
     * assignment is not retried for the same pack index while the situation
     * (no voice, same age) is unchanged.
     */
    public static Optional<ResolvedVoice> voice(LivingEntity entity) {
        // Client-side entities never get a voice.
        if (!(entity.level() instanceof ServerLevel level)) return Optional.empty();
        var kindOpt = kindOf(entity);
        if (kindOpt.isEmpty()) return Optional.empty(); // no speaker, no voice
        var kind = kindOpt.get();

        var index = Voicepacks.index();
        var current = Services.ATTACHMENTS.getIdentity(entity);
        boolean child = entity.isBaby();
        // Disabled voices look absent to the assigner, so an identity holding one is treated as
        // needing assignment.
        if (VoiceAssigner.needsAssignment(current, kind, child, id -> enabledVoice(index, id))) {
            var state = state(entity);
            // Do not re-attempt an assignment that already failed for this
            // pack index while nothing about the situation changed.
            boolean sameSituation = current.isPresent()
                    && current.get().voice().isEmpty()
                    && current.get().child() == child;
            if (sameSituation && state.alreadyFailedFor(index)) {
                return Optional.empty();
            }
            return assign(entity, kind, current, level, index);
        }
        // A stored reference that is missing from the current pack index yields empty without
        // reassigning.
        return current.flatMap(VoiceIdentity::voice).flatMap(index::voice);
    }

    private static Optional<ResolvedVoice> assign(LivingEntity entity, EntityKind kind,
                                                  Optional<VoiceIdentity> current, ServerLevel level, PackIndex index) {
        var cfg = Configs.server();
        // Language first, resolved only when the identity has none. A pending
        // answer stores no identity, so a later call resolves again.
        Optional<String> wantedLanguage = Optional.empty();
        // An identity that already has a language keeps it, and no resolution is done.
        if (current.flatMap(VoiceIdentity::language).isEmpty()) {
            LanguageResolver.Resolution resolution = LanguageResolver.resolve(
                    entity, kind, level, index, cfg.language());
            // Returns before setIdentity and before the failure latch. A pending language
            // therefore leaves nothing stored, and the next call resolves again.
            if (resolution.pending()) return Optional.empty();
            wantedLanguage = resolution.language();
        }
        // Disabled voices are not part of the pool.
        var pool = index.voicesFor(kind).stream()
                .filter(v -> cfg.isVoiceEnabled(v.ref()))
                .toList();
        var saved = VoiceAssigner.assign(current, kind, entity.isBaby(), pool,
                neighbourVoices(entity, level), cfg.assignment(), wantedLanguage, RANDOM);
        // The identity is stored even when no voice was found. That stored voiceless identity is
        // what lets voice() see the same situation next time and honour the latch.
        Services.ATTACHMENTS.setIdentity(entity, saved);
        // Latch a failed assignment for this pack index.
        if (saved.voice().isEmpty()) state(entity).assignmentFailedFor(index);
        return saved.voice().flatMap(index::voice);
    }

    /**
     * How many nearby entities already use each voice.
     */
    private static Map<VoiceRef, Integer> neighbourVoices(LivingEntity entity, ServerLevel level) {
        var counts = new HashMap<VoiceRef, Integer>();
        // The entity itself is excluded, and only neighbours with a stored voice are counted.
        for (var neighbour : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(NEIGHBOURHOOD),
                other -> other != entity)) {
            var voice = Services.ATTACHMENTS.getIdentity(neighbour).flatMap(VoiceIdentity::voice);
            voice.ifPresent(ref -> counts.merge(ref, 1, Integer::sum));
        }
        return counts;
    }

    /**
     * Force a fresh assignment. No-op when the kind may not speak or the
     * entity is not on the server.
     */
    public static Optional<ResolvedVoice> reassign(LivingEntity entity) {
        var kind = kindOf(entity);
        if (kind.isEmpty() || !(entity.level() instanceof ServerLevel level)) return Optional.empty();
        return assign(entity, kind.get(), Services.ATTACHMENTS.getIdentity(entity), level,
                Voicepacks.index());
    }

    /** Whether {@code entity} has a kind and a stored voice. */
    public static boolean hasVoice(Entity entity) {
        return EntityKinds.of(entity).isPresent() // data-validity gate (NOT host consent)
                && Services.ATTACHMENTS.getIdentity(entity).flatMap(VoiceIdentity::voice).isPresent();
    }

    /**
     * Maps a vanilla sound to a voice event and speaks it.
     *
     * @return true when the sound was consumed (a voice with lines for the
     *         event exists, even when its cadence suppressed speech).
     */
    public static boolean onVanillaSound(LivingEntity entity, @Nullable SoundEvent sound) {
        // A missing sound is never consumed.
        if (sound == null) return false;
        Optional<EntityKind> kind = kindOf(entity);
        Optional<VoiceEvent> event = kind.flatMap(k -> VanillaSounds.event(k, sound));
        // Hostile ambients split by situation.
        if (event.isPresent()
                && event.get() == EventCatalog.AMBIENT
                && entity instanceof Mob mob
                && EventCatalog.HOSTILE.contains(kind.get())) {
            event = Optional.of(HostileChatter.ambientEvent(kind.get(), hostileSituation(mob)));
        } else if (event.isPresent() && entity instanceof Villager villager) {
            event = Optional.of(villagerSoundEvent(villager, event.get()));
        }
        return event.isPresent() && onEvent(entity, event.get(), sound);
    }

    /**
     * Villager ambients split by the brain's current activity. A hurt by a
     * player on this very tick becomes {@code attacked_by_player} when that
     * event is ready; anything else passes through unchanged.
     */
    private static VoiceEvent villagerSoundEvent(Villager villager, VoiceEvent mapped) {
        if (mapped == EventCatalog.AMBIENT) return Chatter.ambientEvent(activity(villager));
        // The last-hurt timestamp equals the current tickCount only when the player's hit landed
        // on this very tick.
        boolean justHit = villager.getLastHurtByMob() instanceof Player
                && villager.getLastHurtByMobTimestamp() == villager.tickCount;
        // Readiness is checked here, so a cooling-down attacked_by_player leaves the plain hurt
        // event in place.
        if (mapped == EventCatalog.HURT && justHit && state(villager).isReady(
                EventCatalog.ATTACKED_BY_PLAYER, EventPolicies.of(EventCatalog.ATTACKED_BY_PLAYER),
                villager.level().getGameTime())) {
            return EventCatalog.ATTACKED_BY_PLAYER;
        }
        return mapped;
    }

    /**
     * Speaks an event with an optional vanilla sound as fallback, when the
     * entity's kind accepts the event, its voice has lines for it (or a
     * parent) and the speaker state allows it.
     *
     * @return true when the voice has lines for the event, even if the
     *         speaker state held the line back.
     */
    public static boolean onEvent(LivingEntity entity,
                                  VoiceEvent event, @Nullable SoundEvent vanillaSound) {
        // The kind check comes before voice(), so an event the kind does not accept never triggers
        // a voice assignment.
        if (kindOf(entity).filter(event::appliesTo).isEmpty()) return false;
        Optional<ResolvedVoice> voice = voice(entity);
        if (voice.isEmpty() || !hasLines(voice.get(), event)) return false;

        long now = entity.level().getGameTime();
        var state = state(entity);
        boolean ready = state.mayVoice(event, EventPolicies.of(event), now, RANDOM);
        if (ready) {
            speak(entity, voice.get(), event, vanillaSound);
        }
        // Returns true even when mayVoice held the line back, so callers treat the vanilla sound
        // as consumed either way.
        return true;
    }

    /** Overload for callers without a vanilla sound. */
    public static void onEvent(LivingEntity entity, VoiceEvent event) {
        onEvent(entity, event, null);
    }

    /** Whether the voice has lines for the event or any of its parents. */
    private static boolean hasLines(ResolvedVoice voice, VoiceEvent event) {
        // Walks up the parent chain. An event without its own lines still counts when any ancestor
        // has lines.
        Optional<VoiceEvent> current = Optional.of(event);
        while (current.isPresent()) {
            if (voice.voice().hasLines(current.get())) return true;
            current = current.get().parent();
        }
        return false;
    }

    private static boolean speak(LivingEntity entity, ResolvedVoice voice, VoiceEvent event,
                                 @Nullable SoundEvent vanillaSound) {
        boolean interrupt = EventPolicies.of(event).interrupts();
        // Non-interrupting lines are dropped when too many neighbours speak.
        if (!interrupt && crowded(entity)) return false;

        net.minecraft.core.Holder<SoundEvent> fallback = vanillaSound == null
                ? null
                : BuiltInRegistries.SOUND_EVENT.wrapAsHolder(vanillaSound);
        // An entity without an identity speaks at normal pitch.
        float pitch = Services.ATTACHMENTS.getIdentity(entity)
                .map(VoiceIdentity::pitch).orElse(1.0f);
        float volume = event == EventCatalog.HIDE ? HIDE_VOLUME : 1.0f;
        return SpeechService.speak(entity, state(entity), voice, event,
                context(entity), pitch, volume, interrupt, fallback);
    }

    /** Whether enough of the neighbourhood is speaking to add another line. */
    private static boolean crowded(LivingEntity entity) {
        long now = entity.level().getGameTime();
        // The box around the entity is a cube of half-width 32. The squared-distance test (1024)
        // trims it to a sphere of radius 32.
        double radiusSqr = EventPolicies.CROWD_RADIUS * EventPolicies.CROWD_RADIUS;
        // Uses STATES.get rather than state(), so counting neighbours never creates speech state
        // for them. Entities without state are never counted.
        int speaking = entity.level()
                .getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().inflate(EventPolicies.CROWD_RADIUS),
                        other -> other != entity
                                && other.distanceToSqr(entity) <= radiusSqr
                                && STATES.get(other) instanceof SpeakerState s && s.isSpeaking(now))
                .size();
        // With a limit of 0 this is always true, so every non-interrupting line is dropped.
        return speaking >= Configs.server().maxConcurrentSpeakers();
    }

    /**
     * The baby inherits a language chosen from its parents' languages, if it
     * has no identity yet; one parent then speaks a love line.
     */
    public static void onBirth(LivingEntity child, LivingEntity parent, LivingEntity otherParent) {
        Optional<String> inherited = LanguageChooser.inherit(
                Services.ATTACHMENTS.getIdentity(parent).flatMap(VoiceIdentity::language),
                Services.ATTACHMENTS.getIdentity(otherParent).flatMap(VoiceIdentity::language),
                RANDOM);
        // An existing identity on the child is kept untouched. The new one has no voice yet, so
        // voice() assigns later using the inherited language.
        if (inherited.isPresent() && Services.ATTACHMENTS.getIdentity(child).isEmpty()) {
            // Falls back to the villager kind when the child's kind is unknown or disabled, so
            // gender can still be rolled.
            var kind = kindOf(child).orElse(EntityKind.VILLAGER);
            var gender = VoiceAssigner.rollGender(Configs.server().assignment(), kind, RANDOM);
            Services.ATTACHMENTS.setIdentity(child,
                    VoiceIdentity.withoutVoice(gender, true, inherited));
        }
        // The love line is attempted whether or not a language was inherited, from a randomly
        // picked parent.
        onEvent(RANDOM.nextBoolean() ? parent : otherParent, EventCatalog.LOVE);
    }

    /** A baby shouts {@code grow_up} at the moment of becoming an adult. */
    public static void onGrowUp(LivingEntity entity) {
        // Speak in the child voice first, then let voice() reassign for the adult.
        Services.ATTACHMENTS.getIdentity(entity).flatMap(VoiceIdentity::voice)
                .flatMap(Voicepacks.index()::voice)
                .ifPresent(childVoice -> speak(entity, childVoice, EventCatalog.GROW_UP, null));
        // The entity is no longer a baby, so the stored child flag differs. Any failure latched
        // during childhood does not block this assignment.
        voice(entity);
    }

    /**
     * Ambient interval for voiced entities: at least 300 ticks, 600 for
     * hostiles. Unvoiced entities keep the vanilla cadence.
     */
    public static int ambientInterval(Entity entity, int vanillaInterval) {
        if (!hasVoice(entity)) return vanillaInterval;
        boolean hostile = EntityKinds.of(entity).filter(EventCatalog.HOSTILE::contains).isPresent();
        // Only raise above the vanilla cadence.
        return Math.max(vanillaInterval, hostile ? EventPolicies.HOSTILE_AMBIENT_INTERVAL : EventPolicies.AMBIENT_INTERVAL);
    }

    /**
     * Whether any living player is within hearing range.
     */
    private static boolean isHeard(Entity entity, ServerLevel level) {
        return level.hasNearbyAlivePlayer(
                entity.getX(), entity.getY(), entity.getZ(), HEARING_RANGE);
    }

    // ---- Chatter -------------------------

    /**
     * Chatter: once per second, while heard, builds a world snapshot and lets
     * {@link Chatter} decide whether to speak. Also drains the cure queue.
     */
    public static void tickChatter(LivingEntity entity, ServerLevel level) {
        // Drained before the once-a-second gate, so a due cure line is checked on every tick. The
        // isEmpty test keeps this cheap when nothing is queued.
        if (!PENDING_CURED.isEmpty()) sayPendingCured(entity, level);
        // Entities are staggered across ticks: each one runs only when game time plus its id is a
        // multiple of 20, so once a second. For example, id 7 runs at game times 13, 33, 53 and so
        // on. This spreads the work instead of every entity running on the same tick.
        if ((level.getGameTime() + entity.getId()) % Chatter.INTERVAL != 0L) return;
        if (!entity.isAlive() || !isHeard(entity, level)) return;
        var identity = voice(entity);
        if (identity.isEmpty() || entity.isSleeping()) return;
        var state = state(entity);

        // Merchants stay quiet while trading.
        if (entity instanceof AbstractVillager merchant && merchant.isTrading()) return;

        Chatter.Situation snapshot;
        if (entity instanceof Villager villager) {
            // Only the remembered visible player is used, with no distance search. Without that
            // memory, distance, hero status and reputation are all empty.
            Optional<Player> seen = villager.getBrain()
                    .getMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER);
            snapshot = new Chatter.Situation(
                    level.getGameTime(),
                    seen.map(p -> java.util.OptionalDouble.of(p.distanceTo(villager)))
                            .orElse(java.util.OptionalDouble.empty()),
                    seen.filter(p -> p.hasEffect(net.minecraft.world.effect.MobEffects.HERO_OF_THE_VILLAGE))
                            .isPresent(),
                    weather(level),
                    level.isBrightOutside(),
                    true,
                    activity(villager),
                    threat(villager),
                    seen.map(p -> java.util.OptionalInt.of(villager.getPlayerReputation(p)))
                            .orElse(java.util.OptionalInt.empty()));
        } else {
            // Non-villagers: nearest player within 5 blocks and in line of sight.
            Optional<Player> near = Optional.ofNullable(level.getNearestPlayer(entity, EventPolicies.GREETING_DISTANCE))
                    .filter(entity::hasLineOfSight);
            snapshot = Chatter.Situation.calm(level.getGameTime(),
                    near.map(p -> java.util.OptionalDouble.of(p.distanceTo(entity)))
                            .orElse(java.util.OptionalDouble.empty()),
                    false,
                    weather(level),
                    level.isBrightOutside(),
                    false);
        }

        Chatter.decide(state, snapshot, RANDOM)
                .ifPresent(event -> speak(entity, identity.get(), event, null));
    }

    // ---- Cure queue ---------------------------------------------------------

    /**
     * A villager was cured: queue its cured line {@link #CURED_DELAY} ticks
     * from now.
     */
    public static void onCured(Villager villager) {
        // A second cure before the line is said replaces the earlier due tick.
        PENDING_CURED.put(villager, villager.level().getGameTime() + CURED_DELAY);
    }

    private static void sayPendingCured(LivingEntity entity, ServerLevel level) {
        Long due = PENDING_CURED.get(entity);
        if (due == null) return;
        long now = level.getGameTime();
        if (now < due) return;
        if (now > due + CURED_TIMEOUT || !entity.isAlive()) {
            // Too late or dead: drop the entry without speaking.
            PENDING_CURED.remove(entity);
            return;
        }
        // A pending language answer or a failed assignment leaves the voice empty. The entry then
        // stays and is tried again next tick until the timeout. For example, cured at 1000 means
        // due at 1020 and dropped after 1720.
        if (voice(entity).isPresent()) { // keep the entry until a voice exists
            PENDING_CURED.remove(entity);
            onEvent(entity, EventCatalog.CURED);
        }
    }

    // ---- Chatter situation -------------------------------------------------------

    /** Maps the villager's active brain activity onto a {@link VillagerActivity};
     *  unmatched activities count as idle. */
    private static VillagerActivity activity(Villager villager) {
        Brain<Villager> brain = villager.getBrain();
        // The order sets priority when several activities are active. Panic wins over everything,
        // and raid is treated as hiding.
        if (brain.isActive(Activity.PANIC)) return VillagerActivity.PANIC;
        if (brain.isActive(Activity.PRE_RAID)) return VillagerActivity.PRE_RAID;
        if (brain.isActive(Activity.HIDE) || brain.isActive(Activity.RAID))
            return VillagerActivity.HIDE;
        if (brain.isActive(Activity.CELEBRATE)) return VillagerActivity.CELEBRATE;
        if (brain.isActive(Activity.REST)) return VillagerActivity.REST;
        if (brain.isActive(Activity.WORK)) return VillagerActivity.WORK;
        if (brain.isActive(Activity.PLAY)) return VillagerActivity.PLAY;
        if (brain.isActive(Activity.MEET)) return VillagerActivity.MEET;
        return VillagerActivity.IDLE;
    }

    /**
     * Classifies the remembered nearest hostile, or else the last attacker.
     */
    private static Threat threat(Villager villager) {
        Brain<Villager> brain = villager.getBrain();
        // A remembered nearest hostile takes precedence over the last attacker.
        Optional<LivingEntity> foe = brain.getMemory(MemoryModuleType.NEAREST_HOSTILE)
                .or(() -> brain.getMemory(MemoryModuleType.HURT_BY_ENTITY));
        if (foe.isEmpty()) return Threat.NONE;
        LivingEntity source = foe.get();

        if (source instanceof Player) return Threat.PLAYER;
        if (source instanceof Zombie) return Threat.ZOMBIE;
        if (source instanceof Raider
                || source instanceof Vex) {
            return Threat.RAIDER;
        }
        return Threat.OTHER;
    }

    /**
     * The trade line: unfriendly for a player whose reputation with the
     * villager is -30 or lower, else the stock trade line.
     */
    public static VoiceEvent tradeEvent(LivingEntity merchant, Player player) {
        if (merchant instanceof Villager villager
                && villager.getPlayerReputation(player) <= EventPolicies.UNFRIENDLY_REPUTATION) {
            return EventCatalog.TRADE_UNFRIENDLY;
        }
        return EventCatalog.TRADE;
    }

    /**
     * Raid waves open with a horn line from the wave's leader, or else from
     * the first living voiced raider.
     */
    public static void onRaidHorn(net.minecraft.world.entity.raid.Raid raid) {
        // The fallback runs only when the leader is missing or dead. A living leader without a
        // voice gets no horn line, because onEvent returns false for it.
        Raider captain = raid.getLeader(raid.getGroupsSpawned());
        if (captain == null || !captain.isAlive()) {
            captain = raid.getAllRaiders().stream()
                    .filter(LivingEntity::isAlive)
                    .filter(EntityVoices::hasVoice)
                    .findFirst()
                    .orElse(null);
        }
        if (captain != null) {
            onEvent(captain, EventCatalog.RAID_HORN);
        }
    }

    /**
     * Hostile chatter: once per second, while heard, {@link HostileChatter}
     * decides for voiced hostile mobs.
     */
    public static void tickHostile(Mob mob, ServerLevel level) {
        if ((level.getGameTime() + mob.getId()) % 20 != 0L) return;
        if (!mob.isAlive() || !isHeard(mob, level)) return;
        var kindOpt = kindOf(mob);
        if (kindOpt.isEmpty() || !EventCatalog.HOSTILE.contains(kindOpt.get())) return;
        // Unvoiced hostiles stay silent; checked before ticking the chatter state.
        Optional<ResolvedVoice> hostileVoice = voice(mob);
        if (hostileVoice.isEmpty()) return;

        HostileChatter.tick(kindOpt.get(), state(mob), hostileSituation(mob), RANDOM)
                .ifPresent(event -> onEvent(mob, event, null));
    }

    /** The hostile-chatter situation snapshot for the given mob. */
    private static HostileChatter.Situation hostileSituation(Mob mob) {
        boolean johnny = mob instanceof me.dortetia.talkingvillagers.mixin.VindicatorAccessor accessor
                && accessor.talkingvillagers$isJohnny();
        // Fighting means a living player target; Johnny fights any living target.
        LivingEntity target = mob.getTarget();
        // A dead target or a non-player target never counts as fighting, unless the mob is Johnny.
        boolean fighting = target != null && target.isAlive()
                && (target instanceof Player || johnny);

        boolean inRaid = mob instanceof Raider raider && raider.hasActiveRaid();
        boolean patrolling = mob instanceof me.dortetia.talkingvillagers.mixin.PatrollingMonsterAccessor accessor
                && accessor.talkingvillagers$isPatrolling();
        // A patrol leader counts only while it is also patrolling.
        boolean leader = mob instanceof net.minecraft.world.entity.monster.PatrollingMonster patrol
                && patrol.isPatrolLeader()
                && patrolling;

        return new HostileChatter.Situation(
                mob.level().getGameTime(),
                fighting,
                fighting ? java.util.OptionalDouble.of(mob.distanceTo(target))
                        : java.util.OptionalDouble.empty(),
                inRaid,
                patrolling,
                leader,
                mob.getHealth() / mob.getMaxHealth(),
                johnny);
    }

    /**
     * A living, player-struck hostile earns a cheer from a witness villager,
     * at most once per {@link #CHEER_INTERVAL} ticks per player.
     */
    public static void onHurt(LivingEntity victim, DamageSource source) {
        if (!(victim instanceof Enemy) || victim.isDeadOrDying()) return;
        if (!(source.getEntity() instanceof Player player)
                || player.isSpectator()) return;
        if (!(victim.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        Long last = LAST_CHEER.get(player);
        // Per-player throttle. For example, a cheer at tick 1000 blocks the next one until tick
        // 1100.
        if (last != null && now - last < CHEER_INTERVAL) return;
        nearestWitness(victim).ifPresent(witness -> {
            // The cooldown starts only when a witness exists. A hit nobody saw leaves the player
            // free to earn a cheer on the next hit.
            LAST_CHEER.put(player, now);
            onEvent(witness, EventCatalog.CHEER);
        });
    }

    /**
     * The nearest living, awake, voiced villager within {@link #ALLY_RADIUS}
     * that can see the entity.
     */
    private static Optional<Villager> nearestWitness(LivingEntity entity) {
        return entity.level().getEntitiesOfClass(Villager.class,
                        entity.getBoundingBox().inflate(ALLY_RADIUS),
                        v -> v.isAlive() && !v.isSleeping() && hasVoice(v)
                                && v.hasLineOfSight(entity)).stream()
                .min(Comparator.comparingDouble(v -> v.distanceToSqr(entity)));
    }

    /**
     * Death reactions: a witness villager comments on a monster killed by a
     * player; the killer records the victory and speaks a victory line (player
     * victim) or laughs; the nearest voiced villager mourns a dead villager;
     * the nearest voiced hostile reacts to a dead hostile ally.
     */
    public static void onDeath(LivingEntity victim, DamageSource source) {
        if (victim.level().isClientSide()) return;
        if (victim instanceof Enemy && source.getEntity() instanceof Player player
                && !player.isSpectator()) {
            nearestWitness(victim).ifPresent(witness ->
                    onEvent(witness, EventCatalog.MONSTER_KILLED));
        }
        // Any living killer records the victory, including players, and state is created for them
        // if needed.
        if (source.getEntity() instanceof LivingEntity victor && victor != victim) {
            state(victor).setLastVictory(victor.level().getGameTime());
        }
        if (source.getEntity() instanceof LivingEntity slayer && slayer != victim) {
            if (victim instanceof Player) onEvent(slayer, EventCatalog.VICTORY);
            else onEvent(slayer, EventCatalog.LAUGH);
        }

        if (victim instanceof Villager) {
            victim.level().getEntitiesOfClass(Villager.class,
                            victim.getBoundingBox().inflate(ALLY_RADIUS),
                            v -> v != victim && v.isAlive() && hasVoice(v))
                    .stream().min(Comparator.comparingDouble(v -> v.distanceToSqr(victim)))
                    .ifPresent(witness -> onEvent(witness, EventCatalog.VILLAGER_DIED));
        }
        // Uses kindOf, so only hostiles whose kind is enabled on the server trigger a reaction or
        // can react.
        if (kindOf(victim).filter(EventCatalog.HOSTILE::contains).isPresent()) {
            victim.level().getEntitiesOfClass(Mob.class,
                            victim.getBoundingBox().inflate(ALLY_RADIUS),
                            m -> m != victim && m.isAlive()
                                    && kindOf(m).filter(EventCatalog.HOSTILE::contains).isPresent()
                                    && hasVoice(m))
                    .stream().min(Comparator.comparingDouble(m -> m.distanceToSqr(victim)))
                    .ifPresent(kin -> onEvent(kin, EventCatalog.ALLY_DIED));
        }
    }

    /**
     * The line-selection context: the villager's profession and, on the
     * server, the weather.
     */
    public static LineContext context(Entity entity) {
        Optional<String> profession = Optional.empty();
        if (entity instanceof Villager villager) {
            profession = villager.getVillagerData().profession().unwrapKey()
                    .map(key -> {
                        Identifier id = key.identifier();
                        // Vanilla professions stay bare; other namespaces are qualified.
                        return id.getNamespace().equals("minecraft")
                                ? id.getPath() : id.toString();
                    });
        }
        // Weather is known only on a server level. Elsewhere the context carries no weather.
        return new LineContext(profession, entity.level() instanceof ServerLevel level
                ? Optional.of(weather(level)) : Optional.empty());
    }

    private static Weather weather(ServerLevel level) {
        // Thunder is checked first so a thunderstorm is not reported as plain rain.
        if (level.isThundering()) return Weather.THUNDER;
        return level.isRaining() ? Weather.RAIN : Weather.CLEAR;
    }
}

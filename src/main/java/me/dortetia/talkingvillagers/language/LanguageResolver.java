package me.dortetia.talkingvillagers.language;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.SplittableRandom;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.language.LanguageAnchors;
import me.dortetia.talkingvillagers.core.language.LanguageChooser;
import me.dortetia.talkingvillagers.core.language.LanguageMode;
import me.dortetia.talkingvillagers.core.language.LanguageSettings;
import me.dortetia.talkingvillagers.core.pack.PackIndex;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;

/**
 * Resolves the language one entity speaks — the side-effectful wiring around {@link
 * LanguageChooser}:
 *
 * <ul>
 *   <li><b>Villagers</b> join the language of the village within territory radius (of the meeting
 *   point if there is one, their position otherwise); the first choice becomes the village's.
 *   Without a meeting point, {@link Resolution#PENDING} signals "check again later" until
 *   {@link #MAX_WAIT_FOR_VILLAGE_TICKS} have passed.</li>
 *   <li><b>Outsiders</b> (witch and illagers outside raids) use the same mechanism with the
 *   village radius.</li>
 *   <li><b>Raiders</b> share one language per raid; the first raider to ask rolls it and
 *   remembers the raid by its current id.</li>
 *   <li><b>Wandering traders</b> speak the language of a nearby village if so configured, a random
 *   language of the pack otherwise.</li>
 * </ul>
 */
public final class LanguageResolver {
    /**
     * How long a villager without a meeting point waits for a village before it accepts a random
     * language (30 s).
     */
    public static final int MAX_WAIT_FOR_VILLAGE_TICKS = 600;

    /**
     * SplittableRandom is not thread-safe, and this one instance is shared by every call.
     */
    private static final SplittableRandom RANDOM = new SplittableRandom();

    private LanguageResolver() {
    }

    /**
     * The outcome of one ask. With {@code pending}, this mob asks again on a later tick.
     */
    public record Resolution(boolean pending, Optional<String> language) {
        /**
         * No language constraint.
         */
        static final Resolution ANY = new Resolution(false, Optional.empty());
        static final Resolution PENDING = new Resolution(true, Optional.empty());

        static Resolution of(Optional<String> language) {
            return new Resolution(false, language);
        }
    }

    /**
     * The language this entity speaks. With no usable pack/setting this is
     * {@link Resolution#ANY}; with {@code pending}, the caller asks again on a later tick.
     */
    public static Resolution resolve(
            LivingEntity entity, EntityKind kind, ServerLevel level,
            PackIndex index, LanguageSettings settings
    ) {
        List<String> candidates = LanguageChooser.candidates(index.voicesFor(kind), settings.allowed());
        // ANY mode and an empty candidate list both mean the entity is not bound to a language.
        if (settings.mode() == LanguageMode.ANY || candidates.isEmpty()) {
            return Resolution.ANY;
        }
        // PREFERRED decides from the settings alone and reads or writes no saved data.
        if (settings.mode() == LanguageMode.PREFERRED) {
            return Resolution.of(LanguageChooser.preferred(candidates, settings.preferred()));
        }
        LanguageData data = LanguageData.get(level);
        // The switch expression must cover every EntityKind, so adding a kind requires a case
        // here.
        return switch (kind) {
            case VILLAGER -> village((Villager) entity, level, data, index, settings);
            case WANDERING_TRADER -> {
                if (settings.traderLanguage() == LanguageSettings.TraderLanguage.NEAREST_VILLAGE) {
                    BlockPos pos = entity.blockPosition();
                    // Traders search four times the village radius; e.g. a radius of 32 searches
                    // 128. They never create an anchor.
                    Optional<String> near = data.villages()
                            .find(pos.getX(), pos.getY(), pos.getZ(), settings.villageRadius() * 4)
                            .map(LanguageAnchors.Anchor::language);
                    if (near.isPresent()) {
                        yield Resolution.of(near);
                    }
                }
                // A trader's random language is not stored, so each ask may roll a different one.
                yield Resolution.of(LanguageChooser.random(candidates, RANDOM));
            }
            case PILLAGER, VINDICATOR, EVOKER, ILLUSIONER -> {
                // Illagers outside a raid are treated as outsiders.
                Raid raid = entity instanceof Raider raider ? raider.getCurrentRaid() : null;
                yield raid != null
                        ? raid(raid, level, data, candidates, index, settings)
                        : outsider(entity, data, candidates, settings);
            }
            case WITCH -> outsider(entity, data, candidates, settings);
        };
    }

    private static Resolution village(
            Villager villager, ServerLevel level, LanguageData data,
            PackIndex index, LanguageSettings settings
    ) {
        List<String> candidates = LanguageChooser.candidates(
                index.voicesFor(EntityKind.VILLAGER), settings.allowed());
        // A meeting point in another dimension is ignored, since its coordinates do not belong to
        // this level.
        Optional<BlockPos> bell = villager.getBrain().getMemory(MemoryModuleType.MEETING_POINT)
                .filter(point -> point.dimension() == level.dimension())
                .map(GlobalPos::pos);
        // Lookup and any new anchor use the meeting point when there is one, so villagers sharing
        // it share a language.
        BlockPos pos = bell.orElse(villager.blockPosition());
        Optional<LanguageAnchors.Anchor> anchor = data.villages()
                .find(pos.getX(), pos.getY(), pos.getZ(), settings.villageRadius());
        if (anchor.isPresent()) {
            return Resolution.of(Optional.of(anchor.get().language()));
        }
        // Without a meeting point the village may not be established yet: wait before rolling.
        if (bell.isEmpty() && villager.tickCount < MAX_WAIT_FOR_VILLAGE_TICKS) {
            return Resolution.PENDING;
        }
        // The first roll anchors this spot. Later villagers within the radius join its language.
        Optional<String> language = LanguageChooser.random(candidates, RANDOM);
        language.ifPresent(chosen -> {
            data.villages().add(pos.getX(), pos.getY(), pos.getZ(), chosen);
            data.setDirty();
        });
        return Resolution.of(language);
    }

    private static Resolution outsider(
            LivingEntity entity, LanguageData data,
            List<String> candidates, LanguageSettings settings
    ) {
        BlockPos pos = entity.blockPosition();
        // Outsider anchors are kept apart from village anchors, so a witch near a village does not
        // take the village's language.
        Optional<LanguageAnchors.Anchor> anchor = data.outsiders()
                .find(pos.getX(), pos.getY(), pos.getZ(), settings.villageRadius());
        if (anchor.isPresent()) {
            return Resolution.of(Optional.of(anchor.get().language()));
        }
        Optional<String> language = LanguageChooser.random(candidates, RANDOM);
        language.ifPresent(chosen -> {
            data.outsiders().add(pos.getX(), pos.getY(), pos.getZ(), chosen);
            data.setDirty();
        });
        return Resolution.of(language);
    }

    private static Resolution raid(
            Raid raid, ServerLevel level, LanguageData data,
            List<String> candidates, PackIndex index, LanguageSettings settings
    ) {
        OptionalInt raidId = level.getRaids().getId(raid);
        // A raid without an id cannot be remembered, so each raider rolls on its own.
        if (raidId.isEmpty()) {
            return Resolution.of(LanguageChooser.random(candidates, RANDOM));
        }
        Optional<String> known = data.raidLanguage(raidId.getAsInt());
        if (known.isPresent()) {
            return Resolution.of(known);
        }
        Optional<String> language = LanguageChooser.random(candidates, RANDOM);
        // The opposite-language rule applies only when the raid is first seen. Later raiders read
        // the stored choice.
        if (settings.raidLanguage() == LanguageSettings.RaidLanguage.OPPOSITE_OF_VILLAGE) {
            BlockPos center = raid.getCenter();
            Optional<String> villageLanguage = data.villages()
                    .find(center.getX(), center.getY(), center.getZ(), settings.villageRadius())
                    .map(LanguageAnchors.Anchor::language);
            if (villageLanguage.isPresent()) {
                language = LanguageChooser.randomExcept(candidates, villageLanguage.get(), RANDOM);
            }
        }
        language.ifPresent(chosen -> data.setRaidLanguage(
                raidId.getAsInt(), chosen, id -> level.getRaids().get(id) != null));
        return Resolution.of(language);
    }
}

/*
 * Checks voice assignment, language choice and language resolution against small hand-built voices
 * and a running test game. The pure checks call VoiceAssigner and LanguageChooser directly. The
 * resolver test spawns entities far from the origin and writes village, outsider and raid data. It
 * needs the packs installed in setUp, because the resolver reads Voicepacks.index().
 */
package me.dortetia.talkingvillagers;

import static me.dortetia.talkingvillagers.core.catalog.EntityKind.VILLAGER;
import static me.dortetia.talkingvillagers.core.catalog.EntityKind.WITCH;
import static me.dortetia.talkingvillagers.core.model.Gender.FEMALE;
import static me.dortetia.talkingvillagers.core.model.Gender.MALE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.language.LanguageChooser;
import me.dortetia.talkingvillagers.core.language.LanguageMode;
import me.dortetia.talkingvillagers.core.language.LanguageSettings;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.PitchRange;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.Voice;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.select.VoiceCriteria;
import me.dortetia.talkingvillagers.core.voice.AssignmentSettings;
import me.dortetia.talkingvillagers.core.voice.VoiceAssigner;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.language.LanguageData;
import me.dortetia.talkingvillagers.language.LanguageResolver;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How a voice, a gender and a language are chosen and kept. */
class AssignmentRulesTest {

    /** Village mode among the test packs' languages, traders near villages, raids opposite. */
    static final LanguageSettings VILLAGE = new LanguageSettings(LanguageMode.VILLAGE, List.of(), List.of("fi", "sv"), false, 64,
            LanguageSettings.TraderLanguage.NEAREST_VILLAGE, LanguageSettings.RaidLanguage.OPPOSITE_OF_VILLAGE);

    /**
     * A and B are adult male fi voices, F is an adult female sv voice, K is a female child voice
     * in de, and E is an adult female en-US voice.
     */
    private static final ResolvedVoice A = voice("a", MALE, false, "fi"), B = voice("b", MALE, false, "fi"),
            F = voice("f", FEMALE, false, "sv"), K = voice("k", FEMALE, true, "de"), E = voice("e", FEMALE, false, "en-US");
    /**
     * The fixed seed makes every roll repeat between runs, so the rolled results asserted below
     * hold only for this seed and this sequence of draws.
     */
    private static final Random RANDOM = new Random(6);

    /**
     * Each test voice is named by pack p plus its id, so voices differ only in id, gender, child
     * flag and language.
     */
    private static ResolvedVoice voice(String id, Gender gender, boolean child, String language) {
        return new ResolvedVoice(new VoiceRef("p", id), new Voice(id, id, Set.of(VILLAGER), gender, child, Optional.empty(),
                PitchRange.DEFAULT, 1, Map.of()), language);
    }

    /**
     * E is not among the candidates, so an assignment picks only among the fi, sv and de voices,
     * always for an adult villager.
     */
    private static VoiceIdentity assign(Optional<VoiceIdentity> current, Map<VoiceRef, Integer> usage, boolean strict, Optional<String> wanted) {
        return VoiceAssigner.assign(current, VILLAGER, false, List.of(A, B, F, K), usage,
                new AssignmentSettings(1.0, 1.0, VoiceCriteria.ChildFallback.VANILLA, strict), wanted, RANDOM);
    }

    @BeforeAll
    static void setUp() throws IOException {
        // The packs are installed once for the whole class, and the resolver test needs them.
        VoiceCommandsTest.installPacks();
    }

    @AfterAll
    static void tearDown() throws IOException {
        VoiceCommandsTest.removePacks();
    }

    @Test
    void whenAVoiceIsAssignedAgain() {
        // Only A and F resolve; any other ref gives empty, which the last check uses as a voice
        // that no longer exists.
        Function<VoiceRef, Optional<ResolvedVoice>> lookup = ref -> Stream.of(A, F).filter(v -> v.ref().equals(ref)).findFirst();
        VoiceIdentity withA = new VoiceIdentity(MALE, Optional.of(A.ref()), 1f, false, Optional.empty(), false, false);
        // The last flag is true here and false at 853; the checks below keep such an identity even
        // for a witch or a child.
        VoiceIdentity manual = withA.withVoice(A.ref(), 1f, false, true);
        assertTrue(VoiceAssigner.needsAssignment(Optional.empty(), VILLAGER, false, lookup));
        assertFalse(VoiceAssigner.needsAssignment(Optional.of(withA), VILLAGER, false, lookup));
        // A muted identity counts as settled and is not reassigned.
        assertFalse(VoiceAssigner.needsAssignment(Optional.of(withA.mute()), VILLAGER, false, lookup));
        // A is a villager voice, so a witch that holds it needs a new one.
        assertTrue(VoiceAssigner.needsAssignment(Optional.of(withA), WITCH, false, lookup));
        // A is an adult voice, so a child that holds it needs a new one.
        assertTrue(VoiceAssigner.needsAssignment(Optional.of(withA), VILLAGER, true, lookup));
        assertFalse(VoiceAssigner.needsAssignment(Optional.of(manual), WITCH, true, lookup));
        // Even the kept identity from 835 is reassigned once its voice no longer resolves.
        assertTrue(VoiceAssigner.needsAssignment(Optional.of(manual), VILLAGER, false, ref -> Optional.empty()));
    }

    @Test
    void whatAnAssignmentKeepsAndPicks() {
        VoiceIdentity male = VoiceIdentity.withoutVoice(MALE, false, Optional.empty());
        // A missing gender is rolled (always female here); the voice's language becomes the mob's.
        VoiceIdentity fresh = assign(Optional.empty(), Map.of(), false, Optional.empty());
        assertEquals(List.of(FEMALE, Optional.of(F.ref()), Optional.of("sv")), List.of(fresh.gender(), fresh.voice(), fresh.language()));
        // Neighbours' voices are avoided, and so is the current one.
        assertEquals(Optional.of(B.ref()), assign(Optional.of(male), Map.of(A.ref(), 2), false, Optional.empty()).voice());
        assertEquals(Optional.of(B.ref()), assign(Optional.of(male.withVoice(A.ref(), 1f, false, false)), Map.of(), false, Optional.empty()).voice());
        // The mob's own language wins over the wanted one and stays through a relaxed pick.
        VoiceIdentity swedish = assign(Optional.of(male.withLanguage("sv")), Map.of(), false, Optional.of("fi"));
        assertEquals(MALE, swedish.gender());
        assertEquals(Optional.of("sv"), swedish.language());
        // Strict: nothing fits, gender and language are kept without a voice.
        assertEquals(VoiceIdentity.withoutVoice(MALE, false, Optional.of("de")), assign(Optional.of(male), Map.of(), true, Optional.of("de")));
    }

    @Test
    void languageChoices() {
        // en matches en-US, fi and de are not preferred, and the result follows the preference
        // order.
        assertEquals(List.of("en-US", "sv"), LanguageChooser.candidates(List.of(A, B, F, K, E), List.of("en", "sv")));
        // With no preferences, every language the voices offer is returned, sorted.
        assertEquals(List.of("de", "en-US", "fi", "sv"), LanguageChooser.candidates(List.of(A, F, E, voice("d", MALE, false, "de")), List.of()));
        assertEquals(Optional.of("sv"), LanguageChooser.randomExcept(List.of("fi", "sv"), "fi", RANDOM));
        // When the excluded language is the only one, it is returned anyway.
        assertEquals(Optional.of("fi"), LanguageChooser.randomExcept(List.of("fi"), "fi", RANDOM));
        // de is not offered, so sv, the next preference that is offered, wins.
        assertEquals(Optional.of("sv"), LanguageChooser.preferred(List.of("en-US", "fi", "sv"), List.of("de", "sv", "fi")));
        // With nothing in the first argument, the fi of the second is taken.
        assertEquals(Optional.of("fi"), LanguageChooser.inherit(Optional.empty(), Optional.of("fi"), RANDOM));
    }

    private static LanguageResolver.Resolution resolve(LivingEntity entity, EntityKind kind, LanguageSettings settings) {
        return LanguageResolver.resolve(entity, kind, TestGame.get().level, Voicepacks.index(), settings);
    }

    @Test
    void languagesOfVillagesOutsidersRaidsAndTraders() {
        var level = TestGame.get().level;
        // The spot at 7000, 7000 is far from the other tests' spawns, so no earlier village data
        // applies.
        Villager first = VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 7000, 7000);
        // The first villager of a village waits for one before it rolls a language.
        assertTrue(resolve(first, VILLAGER, VILLAGE).pending());
        // Reaching the longest wait ends the waiting, so the next call rolls the village language.
        first.tickCount = LanguageResolver.MAX_WAIT_FOR_VILLAGE_TICKS;
        Optional<String> village = resolve(first, VILLAGER, VILLAGE).language();
        assertTrue(village.isPresent());
        // A villager 30 blocks away joins the same village.
        assertEquals(village, resolve(VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 7030, 7000), VILLAGER, VILLAGE).language());
        Villager belled = VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 7500, 7000);
        // This villager stands 500 blocks away, but its meeting point lies next to the village, so
        // it takes that village's language.
        belled.getBrain().setMemory(MemoryModuleType.MEETING_POINT, new GlobalPos(level.dimension(), new BlockPos(7010, 64, 7000)));
        assertEquals(village, resolve(belled, VILLAGER, VILLAGE).language());

        // Outsiders keep their own spots apart from the villages.
        LanguageData data = LanguageData.get(level);
        data.villages().add(7800, 64, 7000, "fi");
        data.outsiders().add(7800, 64, 7000, "sv");
        assertEquals(Optional.of("sv"), resolve(VoiceCommandsTest.spawn(EntityTypes.WITCH, 7800, 7000), WITCH, VILLAGE).language());
        // At the same spot a villager still reads the village entry, not the outsider one.
        assertEquals(Optional.of("fi"), resolve(VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 7800, 7000), VILLAGER, VILLAGE).language());
        // With NEAREST_VILLAGE, a trader 200 blocks away takes the fi of the village at 7800.
        assertEquals(Optional.of("fi"), resolve(VoiceCommandsTest.spawn(EntityTypes.WANDERING_TRADER, 8000, 7000), EntityKind.WANDERING_TRADER, VILLAGE).language());

        // A raid on the village speaks another language, the same for all its raiders.
        Raid raid = level.getRaids().startRaid(level, new BlockPos(7800, 64, 7000));
        Pillager one = EntityTypes.PILLAGER.create(level), two = EntityTypes.PILLAGER.create(level);
        raid.spawnGroup(List.of(one, two));
        VoiceCommandsTest.SPAWNED.addAll(List.of(one, two));
        // The village speaks fi and the only other test language is sv, so the opposite is sv.
        assertEquals(Optional.of("sv"), resolve(one, EntityKind.PILLAGER, VILLAGE).language());
        data.villages().setLanguage(7800, 64, 7000, 1, "sv");
        // After the village switches to sv, the second raider still gets sv, so the raid keeps the
        // language it already chose.
        assertEquals(Optional.of("sv"), resolve(two, EntityKind.PILLAGER, VILLAGE).language());

        // The default settings bind no language and leave nothing pending.
        assertEquals(new LanguageResolver.Resolution(false, Optional.empty()), resolve(first, VILLAGER, LanguageSettings.DEFAULT));
        // In preferred mode the first preferred language that is offered, sv, applies even to a
        // villager that already has a village.
        assertEquals(Optional.of("sv"), resolve(first, VILLAGER, new LanguageSettings(LanguageMode.PREFERRED, List.of("de", "sv"), List.of("fi", "sv"), false, 64,
                LanguageSettings.TraderLanguage.RANDOM, LanguageSettings.RaidLanguage.RANDOM)).language());
    }
}

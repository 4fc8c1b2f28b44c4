/*
 * Checks that a voice identity set on an entity survives a world restart, is rebuilt from legacy
 * saved fields, and follows a mob that converts to another type. It reuses VoiceCommandsTest's
 * packs, spawn helper and command runner, and adds every entity it looks up to the shared SPAWNED
 * list so the shared tearDown discards them. Identities are read straight from the attachment
 * service, while village, outsider and raid languages are read back through LanguageData after the
 * restart.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.language.LanguageData;
import me.dortetia.talkingvillagers.language.LanguageResolver;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.raid.Raid;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Identities kept on the entity through the loader's attachment: saved, restored, migrated, synced, copied. */
class VoiceIdentityTest {

    @BeforeAll
    static void setUp() throws IOException {
        VoiceCommandsTest.installPacks();
    }

    @AfterAll
    static void tearDown() throws IOException {
        VoiceCommandsTest.removePacks();
    }

    private static Optional<VoiceIdentity> identity(Entity entity) {
        return Services.ATTACHMENTS.getIdentity(entity);
    }

    /**
     * Searches the level TestGame.get() gives now, so after a restart the lookup runs in the
     * restarted world; each hit is recorded for cleanup.
     */
    private static Entity find(UUID id) {
        for (Entity entity : TestGame.get().level.getAllEntities()) {
            if (entity.getUUID().equals(id)) {
                VoiceCommandsTest.SPAWNED.add(entity);
                return entity;
            }
        }
        throw new AssertionError("No entity " + id);
    }

    @Test
    void restartKeepsIdentitiesAndLanguages() {
        Villager villager = VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 6000, 6000);
        VoiceCommandsTest.run("/tv voice set " + villager.getStringUUID() + " idtest:aino");
        VoiceCommandsTest.run("/tv language village set sv 6000 64 6000");
        // An outsider spot and a raid, each given a language by the resolver.
        var level = TestGame.get().level;
        Mob witch = VoiceCommandsTest.spawn(EntityTypes.WITCH, 6200, 6000);
        // The witch far from any village gets a language from the resolver; the assertions after
        // the restart expect it stored as an outsider anchor at 6200, 64, 6000.
        Optional<String> outsider = LanguageResolver.resolve(witch, EntityKind.WITCH, level, Voicepacks.index(), AssignmentRulesTest.VILLAGE).language();
        Raid raid = level.getRaids().startRaid(level, new BlockPos(6400, 64, 6000));
        Pillager pillager = EntityTypes.PILLAGER.create(level);
        // The pillager joins the raid before its language is resolved, so the assertions after the
        // restart can expect it as the raid's language.
        raid.spawnGroup(List.of(pillager));
        Optional<String> raider = LanguageResolver.resolve(pillager, EntityKind.PILLAGER, level, Voicepacks.index(), AssignmentRulesTest.VILLAGE).language();
        // The raid's id, not the object, is what is compared after the restart.
        int raidId = level.getRaids().getId(raid).getAsInt();
        // Both mobs are gone before the restart, so only stored data can carry their languages
        // across.
        witch.discard();
        pillager.discard();
        VoiceIdentity before = identity(villager).orElseThrow();

        String restart = TestGame.restart();
        // The restart output must show the identity sent to the client: over Fabric's attachment
        // sync channel, or over the mod's own payload on other loaders.
        assertTrue(restart.contains(Services.PLATFORM.getPlatformName().equals("Fabric")
                ? "[net] server -> client fabric:attachment_sync" : "[net] server -> client talkingvillagers:voice_identity"), restart);
        // The restored identity must equal the one captured before the restart, field for field.
        assertEquals(Optional.of(before), identity(find(villager.getUUID())));
        assertTrue(VoiceCommandsTest.run("/tv language village get 6001 64 6000").contains("speaks sv"));
        LanguageData data = LanguageData.get(TestGame.get().level);
        assertEquals(outsider, data.outsiders().find(6200, 64, 6000, 1).map(anchor -> anchor.language()));
        assertEquals(raider, data.raidLanguage(raidId));
    }

    @Test
    void legacyVoiceNameMigratesOnLoad() throws IOException {
        // Three villagers in the old save format with fixed UUIDs made from 1, 2 and 3 bytes: the
        // first has legacy name Vanha and pitch 1.25, the second has eero, which is both a legacy
        // id of aino and a voice id, and the third is a baby (Age -100) with eero.
        Path file = Files.writeString(TestGame.DIR.resolve("legacy.json"), "[{\"id\": \"minecraft:villager\", \"UUID\": \"" + UUID.nameUUIDFromBytes(new byte[1])
                + "\", \"Pos\": [6000, 64, 6100], \"VoiceName\": \"Vanha\", \"VoicePitch\": 1.25},"
                + " {\"id\": \"minecraft:villager\", \"UUID\": \"" + UUID.nameUUIDFromBytes(new byte[2]) + "\", \"VoiceName\": \"eero\"},"
                + " {\"id\": \"minecraft:villager\", \"UUID\": \"" + UUID.nameUUIDFromBytes(new byte[3]) + "\", \"Age\": -100, \"VoiceName\": \"eero\"}]");
        TestGame.get().level.loadEntities(file);
        VoiceIdentity old = identity(find(UUID.nameUUIDFromBytes(new byte[1]))).orElseThrow();
        // Vanha maps to aino, so gender is female and language fi from pack idtest, while the old
        // pitch 1.25 is kept.
        assertEquals(new VoiceIdentity(Gender.FEMALE, VoiceRef.parse("idtest:aino"), 1.25f, false, Optional.of("fi"), false, false), old);
        // A legacy id beats a voice of that id; a baby finds no adult voice and keeps none.
        assertEquals(VoiceRef.parse("idtest:aino"), identity(find(UUID.nameUUIDFromBytes(new byte[2]))).flatMap(VoiceIdentity::voice));
        assertEquals(Optional.empty(), identity(find(UUID.nameUUIDFromBytes(new byte[3]))));
    }

    @Test
    void identityCopiedWhenTheMobConverts() {
        Villager villager = VoiceCommandsTest.spawn(EntityTypes.VILLAGER, 6000, 6200);
        VoiceCommandsTest.run("/tv voice set " + villager.getStringUUID() + " idtest:aino");
        // convertTo yields a new witch that spawn never recorded, so it is added to SPAWNED by
        // hand.
        Mob witch = villager.convertTo(EntityTypes.WITCH);
        VoiceCommandsTest.SPAWNED.add(witch);
        // Equality would also hold if both were empty, hence the presence check after it.
        assertEquals(identity(villager), identity(witch));
        assertTrue(identity(witch).isPresent());
    }
}

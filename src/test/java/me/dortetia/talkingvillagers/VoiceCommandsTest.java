/*
 * Drives the mod's /tv commands in the running test world and checks the text the player is told,
 * refusals included. setUp installs two voicepacks into the game folder's voicepacks directory,
 * reloads them and spawns two villagers whose UUID strings the tests pass as targets. tearDown
 * deletes the packs, reloads again and discards every entity recorded in SPAWNED. Each run call
 * wraps the launcher's command in TestGame.output, so a test sees only what that one command
 * printed. installPacks, removePacks, spawn, run and SPAWNED are package-visible because
 * VoiceIdentityTest relies on them for its own setup and cleanup.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** The voice, gender, language and debug commands as a player types them, with their refusals. */
class VoiceCommandsTest {

    /**
     * Every entity spawned by spawn or looked up again by VoiceIdentityTest, kept so removePacks
     * can discard them when a class's tests end.
     */
    static final List<Entity> SPAWNED = new ArrayList<>();
    /**
     * UUID strings of the two villagers that setUp spawns at x 5000 and 5002, z 5000; the tests
     * use them as command targets.
     */
    private static String a, b;

    /** Packs "idtest" (fi) and "idtest2" (sv): villager, trader, child, witch and pillager voices. */
    static void installPacks() throws IOException {
        // Makes sure the world is running before the pack files are written and Voicepacks.reload
        // is called.
        TestGame.get();
        Path dir = TestGame.DIR.resolve("voicepacks");
        // Pack idtest: aino also carries legacyIds Vanha and eero, lapsi is marked child, and
        // noita is for witch and pillager. Each extra key is spliced in by dropping the opening
        // brace of the voice JSON with substring(1) and prefixing "{key, ", so "{\"id\": ..."
        // becomes "{\"child\": true, \"id\": ...". The final replace swaps the manifest's "en"
        // language for "fi".
        TestPacks.write(dir.resolve("idtest.voicepack"), TestPacks.manifest("idtest", "1.0.0",
                "{\"legacyIds\": [\"Vanha\", \"eero\"], " + TestPacks.voice("aino", "\"villager\", \"wandering_trader\"", "female", "greeting").substring(1),
                TestPacks.voice("eero", "\"villager\"", "male", "greeting"),
                "{\"child\": true, " + TestPacks.voice("lapsi", "\"villager\"", "female", "greeting").substring(1),
                TestPacks.voice("noita", "\"witch\", \"pillager\"", "female", "greeting")).replace("\"en\"", "\"fi\""));
        // Pack idtest2 in sv gives the language commands and their completions a second installed
        // language.
        TestPacks.write(dir.resolve("idtest2.voicepack"), TestPacks.manifest("idtest2", "1.0.0",
                TestPacks.voice("saga", "\"villager\", \"wandering_trader\"", "female", "greeting"),
                TestPacks.voice("hexa", "\"witch\", \"pillager\"", "female", "greeting")).replace("\"en\"", "\"sv\""));
        // Called once both files exist, so a single reload picks up both packs.
        Voicepacks.reload();
    }

    /**
     * Undoes installPacks: deleteIfExists raises no error when a file is already gone, the reload
     * drops the packs, and only then are the recorded entities discarded.
     */
    static void removePacks() throws IOException {
        Files.deleteIfExists(TestGame.DIR.resolve("voicepacks/idtest.voicepack"));
        Files.deleteIfExists(TestGame.DIR.resolve("voicepacks/idtest2.voicepack"));
        Voicepacks.reload();
        SPAWNED.forEach(Entity::discard);
    }

    /** A new entity of the kind at x, 64, z in the running world. */
    static <T extends Entity> T spawn(EntityType<T> type, double x, double z) {
        T entity = type.create(TestGame.get().level);
        // Placed at y 64 and added as a fresh entity, so selectors and UUID targets in the
        // commands can find it.
        entity.setPos(x, 64, z);
        TestGame.get().level.addFreshEntity(entity);
        SPAWNED.add(entity);
        return entity;
    }

    static String run(String command) {
        // Defaults to level 4, the highest command permission level; tests pass 0 to see what a
        // player without permission gets.
        return run(command, 4);
    }

    /** What the player is told for the command run at the permission level. */
    static String run(String command, int level) {
        // Only standard output printed while this one command runs is returned, so earlier output
        // never leaks into an assertion.
        return TestGame.output(() -> TestGame.get().command(command, level));
    }

    @BeforeAll
    static void setUp() throws IOException {
        installPacks();
        // Both villagers stand near 5000, 64, 5000, the spot languageCommands names, which is why
        // it expects 2 villagers reassigned.
        a = spawn(EntityTypes.VILLAGER, 5000, 5000).getStringUUID();
        b = spawn(EntityTypes.VILLAGER, 5002, 5000).getStringUUID();
    }

    @AfterAll
    static void tearDown() throws IOException {
        removePacks();
    }

    @Test
    void voiceCommands() {
        // The steps depend on each other in order: each one reads or changes the voice left by the
        // step before.
        assertTrue(run("/tv voice get " + a).contains("Villager: voice "));
        // noita lists only witch and pillager, so an adult villager is refused it without force.
        assertTrue(run("/tv voice set " + a + " idtest:noita").contains("cannot use idtest:noita: that voice is for witch, pillager"));
        // lapsi is a child voice, so an adult is refused it without force.
        assertTrue(run("/tv voice set " + a + " idtest:lapsi").contains("cannot use idtest:lapsi: that voice is for a child"));
        assertTrue(run("/tv voice set " + a + " idtest:nobody").contains("Unknown voice: idtest:nobody"));
        // At level 0 the set branch is not usable, so the dispatcher reports the command as
        // unknown rather than as denied.
        assertTrue(run("/tv voice set " + a + " idtest:eero", 0).contains("Unknown or incomplete command"));
        assertTrue(run("/tv voice set " + a + " idtest:eero").contains("Set the voice of 1 entities to idtest:eero"));
        // After the set, get shows the voice name, its id, gender and age.
        assertTrue(run("/tv voice get " + a).contains("voice Voice eero (idtest:eero), male, adult, pitch "));
        assertTrue(run("/tv voice say " + a + " nonsense").contains("Unknown event: nonsense"));
        // The trailing 0 is the integer argument that argumentsAndSuggestions shows cannot be
        // negative.
        assertTrue(run("/tv voice say " + a + " greeting 0").contains("says greeting"));
        assertTrue(run("/tv voice clear " + a).contains("Muted 1 entities"));
        // clear mutes rather than removes the voice, and get stays usable at level 0.
        assertTrue(run("/tv voice get " + a, 0).contains(", muted"));
        // The full command name reaches the same voice commands as /tv.
        assertTrue(run("/talkingvillagers voice randomize " + a).contains("Gave 1 entities a new voice"));
        // randomize leaves the villager on an automatic voice, no longer muted.
        assertTrue(run("/tv voice get " + a).contains(", automatic"));
    }

    @Test
    void genderCommands() {
        // Uses the second villager so gender changes do not touch the voice steps on the first.
        assertTrue(run("/tv gender set " + b + " female").contains("Set the gender of 1 entities to female"));
        assertTrue(run("/tv gender get " + b, 0).contains("Villager is female"));
        assertTrue(run("/tv gender set " + b + " male", 0).contains("Unknown or incomplete command"));
        // @p picks the player, which the commands refuse as voiceless.
        assertTrue(run("/tv gender get @p").contains("Player cannot have a voice"));
    }

    @Test
    void languageCommands() {
        // FI is given in capitals and reported back as fi; reassign also re-picks the language of
        // villagers there, here the two from setUp.
        String set = run("/tv language village set FI ~5000 ~ ~5000 reassign");
        assertTrue(set.contains("The village at 5000, 64, 5000 now speaks fi") && set.contains("Reassigned 2 villagers to fi"), set);
        // A block one step off the set point still resolves to the same village.
        assertTrue(run("/tv language village get 5001 64 5000").contains("5001, 64, 5000 speaks fi"));
        // A code with a region part like en_US is rejected.
        assertTrue(run("/tv language entity set " + a + " en_US").contains("Invalid language code: en_US"));
        String entity = run("/tv language entity set " + a + " ja");
        // ja is accepted although no pack has voices in it: the command warns and still sets it.
        assertTrue(entity.contains("No installed voicepack has voices in ja") && entity.contains("Set the language of 1 entities to ja"), entity);
    }

    @Test
    void debugCommands() {
        // A child voice no adult gets by itself.
        run("/tv voice set " + a + " idtest:lapsi force");
        // force skips the child check that voiceCommands sees refused, so both adults carry lapsi
        // and stats counts 2.
        assertTrue(run("/tv voice set " + b + " idtest:lapsi force").contains("Set the voice of 1 entities to idtest:lapsi"));
        String stats = run("/tv debug stats");
        assertTrue(stats.contains(" voices:") && stats.contains("2 × idtest:lapsi"), stats);
        assertTrue(run("/tv debug stats", 0).contains("Unknown or incomplete command"));
        assertTrue(run("/tv debug say " + a + " idtest:nobody greeting").contains("Unknown voice: idtest:nobody"));
        assertTrue(run("/tv debug say " + a + " idtest:aino nothing").contains("Unknown event: nothing"));
        // watch toggles: the first call starts watching, the later call stops it.
        assertTrue(run("/tv debug watch").contains("Watching speech"));
        String said = run("/tv debug say " + a + " idtest:aino greeting");
        // While watching, debug say prints the voice id, event, line index and text;
        // TestPacks.voice built that text as "<id> <event>", here "aino greeting".
        assertTrue(said.contains("(idtest:aino) greeting #0 \"aino greeting\"") && said.contains("1 of 1 entities spoke"), said);
        assertTrue(run("/tv debug watch").contains("Stopped watching speech"));
    }

    /** Selectors, numbers and completions as the commands use them. */
    @Test
    void argumentsAndSuggestions() {
        // Target arguments take a single entity, so @e without limit=1 is refused.
        assertTrue(run("/tv voice get @e[type=villager]").contains("Only one entity is allowed"));
        assertTrue(run("/tv voice get @e[type=villager,limit=1]").contains("Villager: voice "));
        // A plain name resolves to the player, who cannot have a voice.
        assertTrue(run("/tv voice get Player").contains("Player cannot have a voice"));
        assertTrue(run("/tv voice say " + a + " greeting -1").contains("Integer must not be less than 0"));
        // Two numbers are too few for a block position.
        assertTrue(run("/tv language village get 1 2").contains("Incomplete (expected 3 coordinates)"));
        Launcher game = TestGame.get();
        CommandSourceStack player = game.source(4);
        var dispatcher = game.server.getCommands().getDispatcher();
        // Completions after "idtest:" list only voices an adult villager may use: aino and eero,
        // not the child voice lapsi nor noita, which is for witch and pillager.
        assertEquals(List.of("idtest:aino", "idtest:eero"),
                dispatcher.getCompletionSuggestions("tv voice set " + a + " idtest:", player).join().getList());
        // Language completions include the languages of both installed packs.
        assertTrue(dispatcher.getCompletionSuggestions("tv language village set ", player).join().getList().containsAll(List.of("fi", "sv")));
        CommandSourceStack guest = game.source(0);
        // The dispatcher skips children the source cannot use when suggesting, so a level 0 source
        // sees only get.
        assertEquals(List.of("get"), dispatcher.getCompletionSuggestions("tv voice ", guest).join().getList());
    }
}

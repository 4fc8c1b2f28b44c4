/*
 * Runs game events end to end through the server and client of the shared test game. Before each
 * test it writes a speech pack with a villager voice and a pillager voice, restarts, reloads, and
 * moves the player to x 1000, away from the launcher's mobs. Tests spawn named mobs near the
 * player, drive ticks and commands, and check the watch chat, sound log lines, the server log, the
 * sound packets each player was sent, and the client's volume, subtitles and sound buffers. After
 * each test the pack is deleted, spawned mobs are discarded, the client config is reset, packs are
 * reloaded and the game restarts.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import me.dortetia.talkingvillagers.config.ClientConfig;
import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.mixin.client.SoundEngineAccessor;
import me.dortetia.talkingvillagers.mixin.client.SoundManagerAccessor;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Game events through the mixins to the line the client plays, in a world away from the launcher's mobs. */
class SpeechTest {

    private static final Path PACK = TestGame.DIR.resolve("voicepacks/speech.voicepack");
    /** The volume and subtitle of each sound the client starts. */
    private static final List<String> PLAYED = new ArrayList<>();
    static {
        // The listener is registered once for the class and PLAYED is never cleared, so tests only
        // read its last entry; a sound with no subtitle is recorded as "-".
        Minecraft.getInstance().getSoundManager().addListener((sound, set) -> PLAYED.add(
                sound.getVolume() + " " + (set.getSubtitle() == null ? "-" : set.getSubtitle().getString())));
    }
    private Launcher game;
    /**
     * The pack's sha256 is part of every voice sound path, so it is read after the reload in each
     * test.
     */
    private String hash;
    /**
     * Collects the captured output of every run call in the test.
     */
    private final StringBuilder out = new StringBuilder();
    /** Removed after each test, so the next world does not load them again. */
    private final List<Entity> spawned = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        TestPacks.write(PACK, TestPacks.manifest("speech", "1.0",
                TestPacks.voice("folk", "\"villager\"", "male", "ambient", "villager_died", "trade", "attacked_by_player"),
                TestPacks.voice("raider", "\"pillager\"", "male", "spot_player")));
        TestGame.restart();
        game = TestGame.get();
        game.player.setPos(1000, 64, 0);
        reload();
        hash = Voicepacks.index().active().get("speech").sha256();
    }

    @AfterEach
    void stop() throws Exception {
        Files.deleteIfExists(PACK);
        // Mobs are discarded before the restart, so the saved world does not keep them.
        spawned.forEach(Entity::discard);
        Configs.setClient(ClientConfig.DEFAULT);
        reload();
        TestGame.restart();
    }

    @Test
    void gameEventsAreSpokenToPlayersWithThePackAndWatched() throws Exception {
        ServerPlayer guest = new ServerPlayer(game.level, "Guest");
        guest.setPos(1001, 64, 1);
        run(() -> {
            game.login(guest, false);
            game.command("/tv debug watch");
            // Watch is turned on for the player and for a second source at the origin; the
            // expected chat shows the player's reply followed by the other source's line.
            game.server.getCommands().performPrefixedCommand(
                    new CommandSourceStack(game.server, game.level, new Vec3(0, 64, 0), null, 4), "/tv debug watch");
        });
        Villager ada = spawn(EntityTypes.VILLAGER, "Ada", 1002, 0);
        Villager cy = spawn(EntityTypes.VILLAGER, "Cy", 1008, 0);
        Pillager pim = spawn(EntityTypes.PILLAGER, "Pim", 1004, -4);
        // Captures the server log while the pillager targets the player and Cy starts trading.
        String log = TestGame.log(() -> run(() -> {
            pim.setTarget(game.player);
            cy.setTradingPlayer(game.player);
            game.ticks(1);
        }));
        String file = "talkingvillagers:sounds/voice/" + hash + "/folk/ambient.ogg";
        // Polls up to 50 ticks, 10 ms apart, until the client reports it has loaded the ambient
        // file.
        for (int i = 0; i < 50 && !out.toString().contains("[sound] loaded " + file); i++) {
            Thread.sleep(10);
            run(() -> game.ticks(1));
        }
        // A witness says villager_died at a chance of 0.8.
        for (int i = 0; i < 30 && !out.toString().contains("Ada (speech:folk) villager_died"); i++) {
            // Each try spawns and kills an unnamed villager near Ada with player damage, up to 30
            // tries, until Ada's line passes the chance.
            run(() -> spawn(EntityTypes.VILLAGER, null, 1002, 2).hurtServer(game.level, new DamageSource(game.player), 100));
        }

        // The player's hit on this very tick turns the nearest villager's hurt sound into attacked_by_player.
        spawn(EntityTypes.VILLAGER, "Dee", 1000, 1);
        run(() -> game.command("/damage @e[type=villager,limit=1,sort=nearest] 2 minecraft:player_attack by @s"));

        String said = out.toString();
        assertTrue(said.contains("[chat to Player] Watching speech\nWatching speech"), said);
        assertTrue(said.contains("[chat to Player] 🗣 Ada (speech:folk) ambient #0 \"folk ambient\""), said);
        assertTrue(said.contains("[sound] " + file + " \"folk ambient\""), said);
        // The loaded size equals the length of "OggS sounds/folk/ambient.ogg", so the test pack's
        // sound file holds exactly that text.
        assertTrue(said.contains("[sound] loaded " + file + ": " + "OggS sounds/folk/ambient.ogg".length() + " bytes"), said);
        assertTrue(said.contains("[chat to Player] 🗣 Ada (speech:folk) villager_died #0"), said);
        assertTrue(said.contains("[chat to Player] 🗣 Pim (speech:raider) spot_player #0"), said);
        assertTrue(said.contains("[sound] talkingvillagers:sounds/voice/" + hash + "/raider/spot_player.ogg"), said);
        assertTrue(said.contains("[chat to Player] 🗣 Cy (speech:folk) trade #0"), said);
        assertTrue(said.contains("[chat to Player] 🗣 Dee (speech:folk) attacked_by_player #0"), said);
        assertTrue(log.contains("[speech] Cy (speech:folk) trade #0"), log);
        // The voiced ambient reaches the guest as the vanilla sound, the player hears the line instead;
        // the unvoiced pillager ambient is left to the game.
        assertEquals(Set.of(SoundEvents.VILLAGER_AMBIENT), Set.copyOf(sounds(guest, ada)));
        assertEquals(List.of(), sounds(game.player, ada));
        assertTrue(sounds(game.player, pim).contains(SoundEvents.PILLAGER_AMBIENT));
    }

    @Test
    void clientAppliesVolumeAndSubtitlesAndDropsBuffersOfRemovedPacks() throws Exception {
        spawn(EntityTypes.VILLAGER, "Ada", 1002, 0);
        // Volume 0.5 with generic subtitles should produce "0.5 Ada speaks" for the next line.
        Configs.setClient(new ClientConfig(0.5f, ClientConfig.Subtitles.GENERIC, List.of()));
        run(() -> game.ticks(1));
        assertEquals("0.5 Ada speaks", PLAYED.getLast());
        // With subtitles off the played sound has none, recorded as "-".
        Configs.setClient(new ClientConfig(1.0f, ClientConfig.Subtitles.OFF, List.of()));
        run(() -> spawn(EntityTypes.VILLAGER, "Bo", 1003, 0).setTradingPlayer(game.player));
        assertEquals("1.0 -", PLAYED.getLast());

        // Accessor mixins reach the sound engine's buffer cache, which has no public getter.
        var buffers = ((SoundEngineAccessor) ((SoundManagerAccessor) Minecraft.getInstance().getSoundManager())
                .talkingvillagers$soundEngine()).talkingvillagers$soundBuffers();
        var buffer = buffers.getCompleteBuffer(Identifier.fromNamespaceAndPath("talkingvillagers",
                "sounds/voice/" + hash + "/folk/trade.ogg")).join();
        assertEquals("OggS sounds/folk/trade.ogg".length(), buffer.size());
        Files.delete(PACK);
        reload();
        // Deleting the pack and reloading empties the buffer the client still held for it.
        assertEquals(0, buffer.size());
    }

    /**
     * A null name leaves the mob unnamed; every mob is recorded so stop can discard it.
     */
    private <T extends Entity> T spawn(EntityType<T> type, String name, double x, double z) {
        T entity = type.create(game.level);
        entity.setPos(x, 64, z);
        if (name != null) entity.setCustomName(Component.literal(name));
        game.level.addFreshEntity(entity);
        spawned.add(entity);
        return entity;
    }

    /** The vanilla sounds the player was sent for the entity. */
    private static List<Object> sounds(ServerPlayer player, Entity entity) {
        // Every sent packet is cast to ClientboundSoundEntityPacket, so the list must hold only
        // such packets for this to work.
        return player.connection.sentPackets.stream().map(ClientboundSoundEntityPacket.class::cast)
                .filter(packet -> packet.id() == entity.getId()).map(packet -> (Object) packet.sound().value()).toList();
    }

    /** The command reloads on the reload thread; the next ticks run what it handed to the server and client. */
    private void reload() {
        run(() -> {
            game.command("/tv packs reload");
            // Joining the async reload makes the following tick run the work it handed over.
            Voicepacks.reloadAsync().join();
            game.ticks(1);
        });
    }

    private void run(TestGame.Action action) {
        // Output of each action is appended, so assertions can search everything the test
        // produced.
        out.append(TestGame.output(action));
    }
}

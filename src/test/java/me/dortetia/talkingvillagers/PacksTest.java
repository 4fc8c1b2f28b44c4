/*
 * Drives the mod's voicepack handling through the shared running test game, as a player would. It
 * writes pack archives into the game's voicepacks folder and reloads them with the chat command.
 * The replies to /tv packs list are captured as styled components, and the test then checks tab
 * completion, permission refusal and pack info. Next it rewrites the server config file and
 * reloads through /tv reload. The finally block deletes every pt- file, writes the saved config
 * text back, reloads config and packs, and ticks once, so later tests see the game as it was.
 */
package me.dortetia.talkingvillagers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.pack.Voicepacks;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.junit.jupiter.api.Test;

import standin.Launcher;

/** Job 3 and 4 as a player meets them: packs in the game folder, the config file, /tv packs and /tv reload. */
class PacksTest {

    /**
     * Both paths sit under the shared TestGame directory, so anything written here stays visible
     * to other tests until it is removed; cleanup relies on the pt- prefix of each pack name.
     */
    private static final Path PACKS = TestGame.DIR.resolve("voicepacks");
    private static final Path CONFIG = TestGame.DIR.resolve("config/talkingvillagers-server.json");

    @Test
    void packsAreLoadedListedAndReloadedThroughTheCommands() throws Exception {
        Launcher game = TestGame.get();
        // The config text is saved before any change so the finally block can restore it exactly.
        String config = Files.readString(CONFIG);
        String anna = TestPacks.voice("anna", "\"villager\"", "female", "greeting");
        TestPacks.write(PACKS.resolve("pt-farm-1.9.voicepack"), TestPacks.manifest("pt-farm", "1.9", anna));
        // There are two versions of one id: the list must show 1.10 as active and 1.9 as inactive,
        // so the choice cannot be plain string order, in which "1.10" sorts before "1.9".
        TestPacks.write(PACKS.resolve("pt-farm-1.10.voicepack"), TestPacks.manifest("pt-farm", "1.10", anna,
                TestPacks.voice("bert", "\"villager\"", "male", "greeting")));
        TestPacks.write(PACKS.resolve("pt-raid.voicepack"), TestPacks.manifest("pt-raid", "1.0",
                TestPacks.voice("grim", "\"pillager\"", "male", "hurt")));
        // This one is a readable archive whose manifest fails validation; the list later reports 5
        // errors, the first being about the id 'Bad Id'.
        TestPacks.write(PACKS.resolve("pt-broken.voicepack"), "{\"format\": 2, \"id\": \"Bad Id\"}");
        // This file is plain text, not an archive, so the list expects exactly one error,
        // unreadable_archive.
        Files.writeString(PACKS.resolve("pt-nozip.voicepack"), "no zip");
        try {
            // The reload finishes off the command's own call, so the reload helper keeps ticking
            // until the report reaches chat.
            assertTrue(reload("/tv packs reload").contains("[chat to Player] Reloaded voicepacks: "));
            List<Component> list = new ArrayList<>();
            // This source has 0 as its last constructor argument, which the later assertThrows
            // show is not enough to reload. Overriding sendSuccess keeps each reply as a
            // Component, so colour and click events can be checked, not just text.
            CommandSourceStack player = new CommandSourceStack(game.server, game.level, game.player.position(), null, 0) {
                @Override
                public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
                    list.add(message.get());
                }
            };
            game.server.getCommands().performPrefixedCommand(player, "/tv packs list");
            Style active = line(list, "(pt-farm-1.10.voicepack)");
            assertEquals(ChatFormatting.GREEN, active.color());
            assertEquals(new ClickEvent.RunCommand("/tv packs info pt-farm"), active.clickEvent());
            assertEquals(ChatFormatting.GRAY, line(list, "(pt-farm-1.9.voicepack, inactive)").color());
            assertNull(line(list, "(pt-farm-1.9.voicepack, inactive)").clickEvent());
            assertEquals(ChatFormatting.RED, line(list, "pt-broken.voicepack is broken: 5 errors, first: id: 'Bad Id'").color());
            assertEquals(ChatFormatting.RED, line(list, "pt-nozip.voicepack is broken: 1 errors, first: unreadable_archive").color());
            // Completion lists each loadable id once: the duplicate pt-farm collapses, and the
            // broken packs are absent.
            assertEquals(List.of("pt-farm", "pt-raid"), game.server.getCommands().getDispatcher()
                    .getCompletionSuggestions("tv packs info pt-", player).join().getList());
            // Calling the dispatcher directly makes a refused command throw CommandSyntaxException
            // instead of only printing an error to chat.
            assertThrows(CommandSyntaxException.class, () -> game.server.getCommands().getDispatcher().execute("tv packs reload", player));
            assertThrows(CommandSyntaxException.class, () -> game.server.getCommands().getDispatcher().execute("tv reload", player));
            String info = TestGame.output(() -> game.command("/tv packs info pt-farm"));
            // bert exists only in the 1.10 manifest, so finding both voices proves info reads the
            // active version.
            assertTrue(info.contains("Voice anna (pt-farm:anna)") && info.contains("Voice bert (pt-farm:bert)"), info);

            // A wrong value is logged and replaced by its default; the rest of the file still counts.
            Files.writeString(CONFIG, "{\"femaleChance\": \"half\", \"disabledPacks\": [\"pt-raid\"]}");
            assertTrue(reload("/tv reload").contains("[chat to Player] Reloaded voicepacks: "));
            // The invalid femaleChance does not discard the valid disabledPacks entry from the
            // same file.
            assertEquals(List.of("pt-raid"), Configs.server().disabledPacks());
            // The bad string value was replaced by its default and written back to the file as
            // 0.5.
            assertTrue(Files.readString(CONFIG).contains("\"femaleChance\": 0.5"));
            assertTrue(Voicepacks.index().active().containsKey("pt-farm"));
            // pt-raid loads fine but is now left out of the active set because the config disables
            // it.
            assertFalse(Voicepacks.index().active().containsKey("pt-raid"));
        } finally {
            try (Stream<Path> files = Files.list(PACKS)) {
                for (Path file : files.filter(file -> file.getFileName().toString().startsWith("pt-")).toList()) {
                    Files.delete(file);
                }
            }
            Files.writeString(CONFIG, config);
            // Config is loaded before packs so the pack reload sees the restored disabledPacks;
            // the single tick runs whatever the reload handed to the server.
            Configs.load();
            Voicepacks.reload();
            TestGame.get().ticks(1);
        }
    }

    /** Runs the command, then lets the server tick until the reload's report has reached the player. */
    private static String reload(String command) throws InterruptedException {
        StringBuilder out = new StringBuilder(TestGame.output(() -> TestGame.get().command(command)));
        for (int i = 0; i < 500 && !out.toString().contains("[chat to Player] Reloaded voicepacks: "); i++) {
            Thread.sleep(10);
            out.append(TestGame.output(() -> TestGame.get().ticks(1)));
        }
        return out.toString();
    }

    /**
     * Returns the style of the first captured line containing the text, or fails with the whole
     * list in the message.
     */
    private static Style line(List<Component> lines, String text) {
        return lines.stream().filter(line -> line.getString().contains(text)).findFirst()
                .orElseThrow(() -> new AssertionError(text + " not in " + lines)).getStyle();
    }
}

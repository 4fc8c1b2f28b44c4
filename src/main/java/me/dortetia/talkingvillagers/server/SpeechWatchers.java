package me.dortetia.talkingvillagers.server;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.select.PickedLine;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The speech listeners: players and the console, to whom every spoken line and the event it was
 * requested for are reported.
 */
public final class SpeechWatchers {

    /**
     * Players stay listed until they toggle off, leave, or the server stops.
     */
    private static final Set<UUID> PLAYERS = ConcurrentHashMap.newKeySet();
    private static volatile boolean console;

    private SpeechWatchers() {
    }

    /** Adds or removes the {@code player} to the listeners and returns their new state. */
    public static boolean toggle(ServerPlayer player) {
        // remove tells whether the player was listening, so this one call both tests and switches
        // off.
        if (PLAYERS.remove(player.getUUID())) return false;
        PLAYERS.add(player.getUUID());
        return true;
    }

    public static void onPlayerLeave(ServerPlayer player) {
        PLAYERS.remove(player.getUUID());
    }

    public static void onServerStopped() {
        PLAYERS.clear();
        console = false;
    }

    /** Toggles logging into the server console and returns the new state. */
    public static boolean toggleConsole() {
        console = !console;
        return console;
    }

    static void notify(Entity entity, ResolvedVoice voice, VoiceEvent requested, PickedLine line) {
        // Returns before building the message when nobody is listening.
        if (PLAYERS.isEmpty() && !console) return;
        // Names both events when the line came from another event than the requested one
        String event = requested == line.event() ? requested.id() : requested.id() + " → " + line.event().id();
        String text = line.line().text().map(t -> " \"" + t + "\"").orElse("");
        String message = entity.getName().getString() + " (" + voice.ref() + ") " + event + " #" + line.index() + text;

        if (console) TalkingVillagers.LOG.info("[speech] {}", message);
        MinecraftServer server = entity.level().getServer();
        // Without a server, only the console gets the message.
        if (server == null) return;
        for (UUID id : PLAYERS) {
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // Listed UUIDs with no online player are skipped.
            if (player != null) player.sendSystemMessage(Component.literal("🗣 " + message).withStyle(ChatFormatting.GRAY));
        }
    }
}

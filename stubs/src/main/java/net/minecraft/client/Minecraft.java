// Stand-in for Minecraft's client (the game instance), for compiling and running the mod without the game.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

/** The client: current screen, the level and player it views, sounds, and a task queue for its thread. */
public class Minecraft implements Executor {
    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public @Nullable ClientLevel level;
    public @Nullable Player player;
    private @Nullable ClientPacketListener connection;
    /** The remote (dedicated) server the host connected the client to; null in singleplayer. */
    public @Nullable ServerData currentServer;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread thread = Thread.currentThread();

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    /** Runs at once on the client thread, otherwise queued for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** One client tick (the host's call): queued tasks, the screen, then the sounds. */
    public void tick() {
        thread = Thread.currentThread();
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (gui.screen() != null) {
            gui.screen().tick();
        }
        soundManager.tick();
    }

    /** The host's login: the client views the integrated server's level as this player. */
    public void joinWorld(ServerLevel serverLevel, Player localPlayer) {
        level = new ClientLevel(serverLevel);
        player = localPlayer;
        connection = new ClientPacketListener();
    }

    /** The host's join of a remote server: the client views the level its connection fills. */
    public void joinServer(ServerData server, ClientPacketListener remoteConnection, ClientLevel remoteLevel, Player localPlayer) {
        level = remoteLevel;
        player = localPlayer;
        connection = remoteConnection;
        currentServer = server;
    }

    /** The host's logout; a remote server's socket is closed. */
    public void disconnect() {
        if (connection != null && connection.remote() != null) {
            connection.remote().close();
        }
        level = null;
        player = null;
        connection = null;
        currentServer = null;
    }

    public @Nullable ClientPacketListener getConnection() {
        return connection;
    }

    public @Nullable ServerData getCurrentServer() {
        return currentServer;
    }

    /** The integrated server runs whenever a world is open, unless the client is on a remote server. */
    public boolean hasSingleplayerServer() {
        return level != null && currentServer == null;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }
}

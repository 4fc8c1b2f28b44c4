// Stand-in for Minecraft's MinecraftServer, for compiling and running the mod without the game.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * The integrated server: one level, its players, and the server thread's task queue. Saved data
 * lives in {@code <game folder>/world/data}, the entities in {@code world/entities.json}: read at
 * start, written when the server stops.
 */
public class MinecraftServer implements Executor {
    private final Thread serverThread = Thread.currentThread();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final ServerLevel level;
    private final Path worldDir;

    public MinecraftServer(Path gameDir) {
        worldDir = gameDir.resolve("world");
        level = new ServerLevel(this, new DimensionDataStorage(worldDir.resolve("data")));
        level.loadEntities(worldDir.resolve("entities.json"));
    }

    public ServerLevel overworld() {
        return level;
    }

    public Commands getCommands() {
        return commands;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Runs the task now on the server thread, else queues it for the next tick. */
    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) task.run();
        else tasks.add(task);
    }

    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        level.tick();
    }

    public void stopServer() {
        level.saveEntities(worldDir.resolve("entities.json"));
        level.getDataStorage().save();
    }
}

// Stand-in for Minecraft's ServerLevel, for compiling and running the mod without the game.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raids;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/** The server's level: ticks its entities, holds the players, raids and saved data. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, DimensionDataStorage dataStorage) {
        super(false);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Raids getRaids() {
        return dataStorage.computeIfAbsent(Raids.TYPE);
    }

    @Override
    public List<ServerPlayer> players() {
        return getEntitiesOfClass(ServerPlayer.class, null, player -> true);
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        return true;
    }

    /** The host's save: every living entity but the players, as a JSON list in the file. */
    public void saveEntities(Path file) {
        JsonArray saved = new JsonArray();
        for (Entity entity : entities) {
            if (entity instanceof Player || !entity.isAlive()) continue;
            TagValueOutput output = new TagValueOutput(new JsonObject());
            entity.save(output);
            saved.add(output.json());
        }
        try (Writer writer = Files.newBufferedWriter(Files.createDirectories(file.getParent()).resolve(file.getFileName()))) {
            new GsonBuilder().setPrettyPrinting().create().toJson(saved, writer);
        } catch (IOException e) {
            System.err.println("Cannot write " + file + ": " + e);
        }
    }

    /** The host's load: the saved entities are made, read their saved data and join the level. */
    public void loadEntities(Path file) {
        if (!Files.isRegularFile(file)) return;
        try (Reader reader = Files.newBufferedReader(file)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject saved = element.getAsJsonObject();
                EntityType.byString(saved.get("id").getAsString()).ifPresent(type -> {
                    Entity entity = type.create(this);
                    entity.load(new TagValueInput(saved));
                    addFreshEntity(entity);
                });
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot read " + file + ": " + e);
        }
    }

    /** One game tick: time advances, every entity ticks, removed ones leave. */
    public void tick() {
        gameTime++;
        dayTime++;
        for (Entity entity : List.copyOf(entities)) {
            if (!entity.isRemoved()) entity.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }
}

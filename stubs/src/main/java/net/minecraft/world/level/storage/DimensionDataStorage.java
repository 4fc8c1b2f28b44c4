// Stand-in for Minecraft's DimensionDataStorage, for compiling and running the mod without the game.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * One instance per saved data type: read through the type's codec from
 * {@code <dir>/<namespace>/<path>.json} on first use, or created fresh; written back by {@link #save}.
 */
public class DimensionDataStorage {
    private final Path dir;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dir) {
        this.dir = dir;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        return (T) cache.computeIfAbsent(type, this::read);
    }

    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                JsonElement json = JsonParser.parseReader(reader);
                var data = type.codec().parse(JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> System.err.println("Problem in " + file + ": " + error));
                if (data.isPresent()) return data.get();
            } catch (IOException | RuntimeException e) {
                System.err.println("Cannot read " + file + ": " + e);
            }
        }
        return type.constructor().get();
    }

    public void save() {
        cache.forEach((type, data) -> {
            if (data.isDirty()) write(type, data);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
        Path file = file(type);
        try {
            // Saved data is encoded with JsonOps and written as pretty-printed JSON here, not as
            // the compressed NBT files Minecraft writes.
            JsonElement json = type.codec().encodeStart(JsonOps.INSTANCE, (T) data).getOrThrow();
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new GsonBuilder().setPrettyPrinting().create().toJson(json, writer);
            }
            data.setDirty(false);
        } catch (IOException | RuntimeException e) {
            System.err.println("Cannot write " + file + ": " + e);
        }
    }

    private Path file(SavedDataType<?> type) {
        return dir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".json");
    }
}

// Stand-in for Minecraft's Raids (a level's raids by id), for compiling and running the mod without the game.
package net.minecraft.world.entity.raid;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** Saved with the level, so raid ids stay unique across restarts; the raids themselves end when the server stops. */
public class Raids extends SavedData {
    public static final SavedDataType<Raids> TYPE = new SavedDataType<>(Identifier.withDefaultNamespace("raids"), Raids::new,
            Codec.INT.fieldOf("NextAvailableID").codec().comapFlatMap(id -> DataResult.success(new Raids(id)), raids -> raids.nextId), null);

    private final Map<Integer, Raid> raids = new HashMap<>();
    private int nextId;

    public Raids() {
        this(1);
    }

    private Raids(int nextId) {
        this.nextId = nextId;
    }

    public Raid startRaid(ServerLevel level, BlockPos center) {
        Raid raid = new Raid(level, center);
        raids.put(nextId++, raid);
        setDirty();
        return raid;
    }

    public @Nullable Raid get(int id) {
        return raids.get(id);
    }

    public OptionalInt getId(Raid raid) {
        return raids.entrySet().stream().filter(entry -> entry.getValue() == raid)
                .mapToInt(Map.Entry::getKey).findFirst();
    }
}

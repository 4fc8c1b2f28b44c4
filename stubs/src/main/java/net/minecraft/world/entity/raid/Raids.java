// Stand-in for Minecraft's Raids (a level's raids by id), for compiling and running the mod without the game.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public class Raids {
    private final Map<Integer, Raid> raids = new HashMap<>();
    private int nextId = 1;

    public Raid startRaid(ServerLevel level, BlockPos center) {
        Raid raid = new Raid(level, center);
        raids.put(nextId++, raid);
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

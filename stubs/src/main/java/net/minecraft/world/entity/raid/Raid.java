// Stand-in for Minecraft's Raid, for compiling and running the mod without the game.
package net.minecraft.world.entity.raid;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** A raid on a village: its waves of raiders, each led by its first raider, opened by the horn. */
public class Raid {
    private final ServerLevel level;
    private final BlockPos center;
    private final Set<Raider> raiders = new LinkedHashSet<>();
    private final Map<Integer, Raider> leaders = new HashMap<>();
    private int groupsSpawned;

    public Raid(ServerLevel level, BlockPos center) {
        this.level = level;
        this.center = center;
    }

    public BlockPos getCenter() {
        return center;
    }

    public int getGroupsSpawned() {
        return groupsSpawned;
    }

    public @Nullable Raider getLeader(int wave) {
        return leaders.get(wave);
    }

    public Set<Raider> getAllRaiders() {
        return raiders;
    }

    /** The next wave joins the raid and the level, then the horn sounds. */
    public void spawnGroup(List<? extends Raider> group) {
        groupsSpawned++;
        for (Raider raider : group) {
            raiders.add(raider);
            raider.setCurrentRaid(this);
            leaders.putIfAbsent(groupsSpawned, raider);
            level.addFreshEntity(raider);
        }
        playSound(level, center);
    }

    /** The horn itself is not heard here. */
    private void playSound(ServerLevel level, BlockPos soundOrigin) {
    }
}

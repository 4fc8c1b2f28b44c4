// Stand-in for Minecraft's Raider, for compiling and running the mod without the game.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A patrolling monster that can take part in a raid. */
public class Raider extends PatrollingMonster {
    private @Nullable Raid raid;

    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public @Nullable Raid getCurrentRaid() {
        return raid;
    }

    public void setCurrentRaid(@Nullable Raid raid) {
        this.raid = raid;
    }

    public boolean hasActiveRaid() {
        return raid != null;
    }
}

// Stand-in for Minecraft's PatrollingMonster, for compiling and running the mod without the game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A hostile mob that may patrol, possibly as the patrol's leader. */
public class PatrollingMonster extends Mob implements Enemy {
    private boolean patrolLeader;
    private boolean patrolling;

    public PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) {
        super(type, level);
    }

    public boolean isPatrolLeader() {
        return patrolLeader;
    }
}

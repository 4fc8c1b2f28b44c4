// Stand-in for Minecraft's Vex, for compiling and running the mod without the game.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Vex extends Mob implements Enemy {
    public Vex(EntityType<? extends Vex> type, Level level) {
        super(type, level);
    }
}

// Stand-in for Minecraft's Illusioner, for compiling and running the mod without the game.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

public class Illusioner extends Raider {
    public Illusioner(EntityType<? extends Illusioner> type, Level level) {
        super(type, level);
    }

    /** The arrow is not simulated here. */
    public void performRangedAttack(LivingEntity target, float power) {
    }
}

// Stand-in for Minecraft's Pillager, for compiling and running the mod without the game.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

/** A crossbow raider: charges the crossbow, then shoots (the shot releases the charge). */
public class Pillager extends Raider {
    private boolean chargingCrossbow;

    public Pillager(EntityType<? extends Pillager> type, Level level) {
        super(type, level);
    }

    public boolean isChargingCrossbow() {
        return chargingCrossbow;
    }

    public void setChargingCrossbow(boolean charging) {
        chargingCrossbow = charging;
    }

    public void performRangedAttack(LivingEntity target, float power) {
        setChargingCrossbow(false);
    }
}

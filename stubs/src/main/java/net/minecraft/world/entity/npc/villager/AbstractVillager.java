// Stand-in for Minecraft's AbstractVillager (villagers and wandering traders), for compiling and running the mod without the game.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** A merchant: trading while a player has its trade screen open. */
public class AbstractVillager extends AgeableMob {
    private @Nullable Player tradingPlayer;

    public AbstractVillager(EntityType<? extends AbstractVillager> type, Level level) {
        super(type, level);
    }

    public void setTradingPlayer(@Nullable Player player) {
        tradingPlayer = player;
    }

    public boolean isTrading() {
        return tradingPlayer != null;
    }
}

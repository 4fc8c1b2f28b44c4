// Stand-in for Minecraft's Vindicator, for compiling and running the mod without the game.
package net.minecraft.world.entity.monster.illager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** An axe raider; named "Johnny" it attacks anything. */
public class Vindicator extends Raider {
    private boolean isJohnny;

    public Vindicator(EntityType<? extends Vindicator> type, Level level) {
        super(type, level);
    }

    @Override
    public void setCustomName(@Nullable Component name) {
        super.setCustomName(name);
        isJohnny = name != null && name.getString().equals("Johnny");
    }
}

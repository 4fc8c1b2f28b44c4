// Stand-in for Minecraft's VillagerData (profession and level), for compiling and running the mod without the game.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;

public record VillagerData(Holder<VillagerProfession> profession, int level) {
}

// Stand-in for Minecraft's MemoryModuleType (kinds of brain memory), for compiling and running the mod without the game.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MemoryModuleType<U> {
    public static final MemoryModuleType<LivingEntity> NEAREST_HOSTILE = new MemoryModuleType<>();
    public static final MemoryModuleType<LivingEntity> HURT_BY_ENTITY = new MemoryModuleType<>();
    public static final MemoryModuleType<Player> NEAREST_VISIBLE_PLAYER = new MemoryModuleType<>();
    public static final MemoryModuleType<GlobalPos> MEETING_POINT = new MemoryModuleType<>();
}

// Stand-in for Minecraft's Villager, for compiling and running the mod without the game.
package net.minecraft.world.entity.npc.villager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.ReputationEventType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;

/**
 * A villager: a brain that senses the nearest player and its attacker and follows the day, a profession and level,
 * gossip with a cooldown, reputation per player, breeding, growing up, sleeping at night and
 * waking at daylight.
 */
public class Villager extends AbstractVillager {
    private static final long GOSSIP_COOLDOWN = 1200L;

    private final Brain<Villager> brain = new Brain<>();
    private final Map<UUID, Integer> reputation = new HashMap<>();
    private VillagerData villagerData = new VillagerData(VillagerProfession.NONE, 1);
    private long lastGossipTime;

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    public Brain<Villager> getBrain() {
        return brain;
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public int getPlayerReputation(Player player) {
        return reputation.getOrDefault(player.getUUID(), 0);
    }

    /**
     * Senses the nearest player within 16 blocks and an attacker of the last 100 ticks, and panics while it
     * remembers one; else follows the day: an adult idles, works from 2000, meets from 9000 and idles from
     * 11000, a child idles and plays (3000 to 6000, and from 10000); both rest from 12000, sleeping until daylight.
     */
    @Override
    protected void customServerAiStep(ServerLevel level) {
        brain.setMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER, level.getNearestPlayer(this, 16.0));
        brain.setMemory(MemoryModuleType.HURT_BY_ENTITY,
                tickCount - getLastHurtByMobTimestamp() < 100 ? getLastHurtByMob() : null);
        long time = Math.floorMod(level.getDayTime(), 24000L);
        brain.setActiveActivity(brain.getMemory(MemoryModuleType.HURT_BY_ENTITY).isPresent() ? Activity.PANIC
                : time >= 12000L ? Activity.REST
                : isBaby() ? (time >= 3000L && time < 6000L || time >= 10000L ? Activity.PLAY : Activity.IDLE)
                : time >= 2000L && time < 9000L ? Activity.WORK : time >= 9000L && time < 11000L ? Activity.MEET : Activity.IDLE);
        if (isSleeping() && level.isBrightOutside()) stopSleeping();
        else if (!isSleeping() && !level.isBrightOutside()) startSleeping(blockPosition());
    }

    /** Silent while asleep; a trader's sound while trading. */
    @Override
    protected @Nullable SoundEvent getAmbientSound() {
        return isSleeping() ? null : isTrading() ? SoundEvents.VILLAGER_TRADE : SoundEvents.VILLAGER_AMBIENT;
    }

    public void increaseMerchantCareer(ServerLevel level) {
        villagerData = new VillagerData(villagerData.profession(), villagerData.level() + 1);
    }

    /** Gossip within the cooldown of the last one is skipped. */
    public void gossip(ServerLevel level, Villager target, long timestamp) {
        if (timestamp >= lastGossipTime && timestamp < lastGossipTime + GOSSIP_COOLDOWN) return;
        lastGossipTime = timestamp;
    }

    /** A baby villager, not yet in the level. */
    public Villager getBreedOffspring(ServerLevel level, AgeableMob partner) {
        Villager child = EntityTypes.VILLAGER.create(level);
        child.setPos(getX(), getY(), getZ());
        child.setAge(-24000);
        return child;
    }

    @Override
    protected void ageBoundaryReached() {
        super.ageBoundaryReached();
    }

    @Override
    public void stopSleeping() {
        super.stopSleeping();
    }

    /** A cure raises the curer's reputation. */
    public void onReputationEventFrom(ReputationEventType type, Entity source) {
        if (type == ReputationEventType.ZOMBIE_VILLAGER_CURED) reputation.merge(source.getUUID(), 20, Integer::sum);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
    }
}

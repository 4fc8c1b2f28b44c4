// Stand-in for Minecraft's LivingEntity, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.jspecify.annotations.Nullable;

/** Health, hurt and death with their sounds, sleep, effects and the server AI step. */
public class LivingEntity extends Entity {
    protected boolean dead;
    private float health = getMaxHealth();
    private int deathTime;
    private @Nullable LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private @Nullable BlockPos sleepingPos;
    private final Set<MobEffect> effects = new HashSet<>();

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return 20.0f;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0f;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public boolean isBaby() {
        return false;
    }

    /** Takes the damage and cries out; past its health the entity dies with its death sound. False when it could not be hurt. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isRemoved() || dead || isDeadOrDying()) return false;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
            lastHurtByMobTimestamp = tickCount;
        }
        health = Math.max(0.0f, health - amount);
        if (isDeadOrDying()) {
            makeSound(getDeathSound());
            die(source);
        } else {
            makeSound(getHurtSound(source));
        }
        return true;
    }

    public void makeSound(@Nullable SoundEvent sound) {
        if (sound != null) playSound(sound, 1.0f, 1.0f);
    }

    protected @Nullable SoundEvent getHurtSound(DamageSource source) {
        return kindSound("hurt");
    }

    protected @Nullable SoundEvent getDeathSound() {
        return kindSound("death");
    }

    /** The kind's own sound, as each of the game's mobs names it: e.g. entity.witch.hurt. */
    protected SoundEvent kindSound(String name) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(
                "entity." + Identifier.parse(getType().toString()).getPath() + "." + name));
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        dead = true;
    }

    public @Nullable LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public boolean startSleeping(BlockPos bedPosition) {
        if (isSleeping()) return false;
        sleepingPos = bedPosition;
        return true;
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** No blocks here, so nothing is ever in the way. */
    public boolean hasLineOfSight(Entity other) {
        return other.level() == level();
    }

    public void addEffect(MobEffect effect) {
        effects.add(effect);
    }

    public boolean hasEffect(MobEffect effect) {
        return effects.contains(effect);
    }

    /** A dead entity is removed 20 ticks after dying; a living one runs its AI step. */
    @Override
    public void tick() {
        super.tick();
        if (dead) {
            if (++deathTime >= 20) discard();
        } else {
            aiStep();
        }
    }

    protected void aiStep() {
        if (level() instanceof ServerLevel) serverAiStep();
    }

    protected void serverAiStep() {
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        health = input.getFloatOr("Health", health);
    }
}

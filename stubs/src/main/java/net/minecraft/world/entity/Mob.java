// Stand-in for Minecraft's Mob, for compiling and running the mod without the game.
package net.minecraft.world.entity;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.attachment.AttachmentType;

import org.jspecify.annotations.Nullable;

/** A mob: a target (a hostile one turns on its attacker), an AI step each server tick, melee attacks and an ambient-sound cadence. */
public class Mob extends LivingEntity {
    private @Nullable LivingEntity target;
    private int ambientSoundTime;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public @Nullable LivingEntity getTarget() {
        return target;
    }

    public void setTarget(@Nullable LivingEntity target) {
        this.target = target;
    }

    /** The ambient sound comes round once per interval. */
    @Override
    public void tick() {
        super.tick();
        if (isAlive() && ambientSoundTime++ >= 0) {
            ambientSoundTime = -getAmbientSoundInterval();
            playAmbientSound();
        }
    }

    public void playAmbientSound() {
        makeSound(getAmbientSound());
    }

    protected @Nullable SoundEvent getAmbientSound() {
        return kindSound("ambient");
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean hurt = super.hurtServer(level, source, amount);
        if (hurt && this instanceof Enemy && isAlive() && source.getEntity() instanceof LivingEntity attacker && attacker != this) {
            setTarget(attacker);
        }
        return hurt;
    }

    /** Forgets a target that is gone, then runs the mob's own step. */
    @Override
    protected void serverAiStep() {
        if (target != null && !target.isAlive()) setTarget(null);
        if (level() instanceof ServerLevel level) customServerAiStep(level);
    }

    protected void customServerAiStep(ServerLevel level) {
    }

    public boolean doHurtTarget(ServerLevel level, Entity target) {
        return target instanceof LivingEntity living && living.hurtServer(level, new DamageSource(this), 3.0f);
    }

    public int getAmbientSoundInterval() {
        return 80;
    }

    /** The mob becomes one of another kind in its place (struck by lightning, cured); copy-on-death attachments go along. */
    public <T extends Mob> T convertTo(EntityType<T> type) {
        T converted = type.create(level());
        converted.setPos(getX(), getY(), getZ());
        discard();
        ((ServerLevel) level()).addFreshEntity(converted);
        AttachmentRegistry.copyOnDeath(this, converted);
        AttachmentType.copyOnDeath(this, converted);
        return converted;
    }
}

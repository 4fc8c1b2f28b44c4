/*
 * Hooks three LivingEntity methods and passes death, sleep and damage to EntityVoices, which
 * decides what is voiced. Death is caught at the start of die. Sleep is passed on after
 * startSleeping returns true on the server, and damage after hurtServer returns true.
 */
package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The base-class events: sleep, damage, and death apply to every living entity. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {

    /**
     * Shadow of the entity's own dead flag, read by the death hook.
     */
    @Shadow protected boolean dead;

    // Voices the death once, before the entity is marked dead or removed.
    @Inject(method = "die", at = @At("HEAD"))
    private void talkingvillagers$killed(DamageSource source, CallbackInfo ci) {
        LivingEntity self = (LivingEntity) (Object) this;
        // This runs before the body of die, so an entity that is already removed or flagged dead
        // is not voiced a second time if die is called again.
        if (!self.isRemoved() && !this.dead) {
            EntityVoices.onDeath(self, source);
        }
    }

    // talkingvillagers$sleep - handles sleep.
    @Inject(method = "startSleeping", at = @At("RETURN"))
    private void talkingvillagers$sleep(BlockPos bedPosition, CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // Only a true return from startSleeping is voiced, and only on the server side.
        if (cir.getReturnValueZ() && !self.level().isClientSide()) {
            EntityVoices.onEvent(self, EventCatalog.SLEEP);
        }
    }

    // talkingvillagers$hurt - detects when we can speak in pain.
    @Inject(method = "hurtServer", at = @At("RETURN"))
    private void talkingvillagers$hurt(ServerLevel level, DamageSource source, float damage,
                                       CallbackInfoReturnable<Boolean> cir) {
        // hurtServer returns false when the hit did not hurt, so no pain line is voiced then.
        if (!cir.getReturnValueZ()) return;
        EntityVoices.onHurt((LivingEntity) (Object) this, source);
    }
}

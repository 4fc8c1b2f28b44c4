package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mob is where mobs target a player and run their tick and attack.
 */
@Mixin(Mob.class)
public abstract class MobMixin {

    // talkingvillagers$spotPlayer - triggers line for when we've spotted a player.
    @Inject(method = "setTarget", at = @At("HEAD"))
    private void talkingvillagers$spotPlayer(@Nullable LivingEntity target, CallbackInfo ci) {
        // Runs at HEAD, so getTarget() still returns the old target, which lets the check below
        // compare old and new. A null target, or a switch from one player to another, voices
        // nothing.
        Mob self = (Mob) (Object) this;
        // Only when the target newly becomes a player
        if (!(target instanceof Player) || self.getTarget() instanceof Player) return;
        // Lines are only triggered on the server side.
        if (self.level().isClientSide()) return;
        // Vindicators charge instead of just spotting
        EntityVoices.onEvent(self, self instanceof Vindicator
                ? EventCatalog.CHARGE_AT : EventCatalog.SPOT_PLAYER);
    }

    // talkingvillagers$tick - server tick for every mob.
    @Inject(method = "serverAiStep", at = @At("TAIL"))
    private void talkingvillagers$tick(CallbackInfo ci) {
        Mob self = (Mob) (Object) this;
        // This pattern match skips client levels and gives tickHostile the ServerLevel it needs.
        // It runs after vanilla's AI step.
        if (self.level() instanceof ServerLevel level) {
            EntityVoices.tickHostile(self, level);
        }
    }

    // talkingvillagers$attack - plays attack sounds when an attack lands.
    @Inject(method = "doHurtTarget", at = @At("RETURN"))
    private void talkingvillagers$attack(ServerLevel level, Entity target,
                                         CallbackInfoReturnable<Boolean> cir) {
        // Only attacks that landed (doHurtTarget returned true) play the attack line.
        if (cir.getReturnValueZ()) {
            EntityVoices.onEvent((Mob) (Object) this, EventCatalog.ATTACK);
        }
    }

    // adjust the spacing between ambient sounds for voice lines
    @Inject(method = "getAmbientSoundInterval", at = @At("RETURN"), cancellable = true)
    private void talkingvillagers$rarerAmbientLines(CallbackInfoReturnable<Integer> cir) {
        // This applies to every mob. The vanilla interval is passed in and replaced by whatever
        // ambientInterval returns.
        cir.setReturnValue(EntityVoices.ambientInterval((Mob) (Object) this, cir.getReturnValueI()));
    }
}

/*
 * Voices an attack line for pillagers and illusioners each time they fire a ranged attack, on the
 * server only.
 */
package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The same injection is applied to both target classes.
 */
@Mixin({Pillager.class, Illusioner.class})
public abstract class RangedIllagerMixin {

    // Runs at HEAD, so the line is raised as the shot begins, whatever the target or power.
    @Inject(method = "performRangedAttack", at = @At("HEAD"))
    private void talkingvillagers$attack(LivingEntity target, float power, CallbackInfo ci) {
        // Both targets are LivingEntity subclasses, so one cast serves either.
        LivingEntity self = (LivingEntity) (Object) this;
        if (!self.level().isClientSide()) EntityVoices.onEvent(self, EventCatalog.ATTACK);
    }
}

/*
 * Voices a pillager when it starts charging its crossbow, on the server only.
 */
package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.world.entity.monster.illager.Pillager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Pillager.class)
public abstract class PillagerMixin {

    /** Pillager just started charging its crossbow. */
    @Inject(method = "setChargingCrossbow", at = @At("HEAD"))
    private void talkingvillagers$charge(boolean charging, CallbackInfo ci) {
        Pillager self = (Pillager) (Object) this;
        // The hook runs at HEAD, before the flag changes, so isChargingCrossbow still holds the
        // old value. Only a change from false to true is voiced, and repeated calls with true
        // while already charging stay silent.
        if (charging && !self.isChargingCrossbow() && !self.level().isClientSide()) {
            EntityVoices.onEvent(self, EventCatalog.CHARGE);
        }
    }
}

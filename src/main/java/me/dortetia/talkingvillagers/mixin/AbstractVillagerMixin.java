/*
 * Makes a merchant speak when a player starts trading with it, by running at the head of
 * setTradingPlayer before the vanilla code. Only a non-null player on the server side raises the
 * event, and the choice of line is left to EntityVoices.
 */
package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Merchants: villagers and wandering traders. */
@Mixin(AbstractVillager.class)
public abstract class AbstractVillagerMixin {

    // A player starts trading (a null player ends the trade and says nothing).
    @Inject(method = "setTradingPlayer", at = @At("HEAD"))
    private void talkingvillagers$trade(@Nullable Player player, CallbackInfo ci) {
        // The mixin class is never the real type at runtime, so it is cast through Object to reach
        // the merchant it was applied to.
        AbstractVillager self = (AbstractVillager) (Object) this;
        if (player != null && !self.level().isClientSide()) {
            // The event is worked out from both the merchant and the trading player, so it is
            // computed anew on every trade.
            EntityVoices.onEvent(self, EntityVoices.tradeEvent(self, player));
        }
    }
}

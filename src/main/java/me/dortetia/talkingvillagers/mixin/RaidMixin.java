/*
 * After every Raid.playSound call, hands the raid to EntityVoices.onRaidHorn.
 */
package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.raid.Raid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Fires raider voices whenever the raid plays its horn sound.
 */
@Mixin(Raid.class)
public abstract class RaidMixin {

    /**
     * The TAIL injection runs once the vanilla sound has played, for any level and position. Both
     * arguments are ignored.
     */
    @Inject(method = "playSound", at = @At("TAIL"))
    private void talkingvillagers$raidHorn(ServerLevel level, BlockPos soundOrigin, CallbackInfo ci) {
        EntityVoices.onRaidHorn((Raid) (Object) this);
    }
}

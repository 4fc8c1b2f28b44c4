package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.voice.EntityVoices;
import me.dortetia.talkingvillagers.voice.LegacyVoices;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.ReputationEventType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Villager.class)
public abstract class VillagerMixin {

    /**
     * Compared with the call's timestamp once gossip has returned.
     */
    @Shadow private long lastGossipTime;

    /**
     * The cast through Object lets the mixin instance be used as the Villager it is applied to.
     */
    private Villager talkingvillagers$self() {
        return (Villager) (Object) this;
    }

    // talkingvillagers$tick - Server Tick for our villagers.
    @Inject(method = "customServerAiStep", at = @At("TAIL"))
    private void talkingvillagers$tick(ServerLevel level, CallbackInfo ci) {
        // Runs every server AI step, after vanilla's own logic.
        EntityVoices.tickChatter(this.talkingvillagers$self(), level);
    }

    /** This villager just levelled up its job. */
    @Inject(method = "increaseMerchantCareer", at = @At("TAIL"))
    private void talkingvillagers$levelUp(ServerLevel level, CallbackInfo ci) {
        // TAIL: the career increase has already been applied when the line plays.
        EntityVoices.onEvent(this.talkingvillagers$self(), EventCatalog.LEVEL_UP);
    }

    // talkingvillagers$gossip - Handles gossip event when a villager gossips.
    @Inject(method = "gossip", at = @At("TAIL"))
    private void talkingvillagers$gossip(ServerLevel level, Villager target, long timestamp, CallbackInfo ci) {
        // If gossip did not record this timestamp, the call is treated as no gossip and stays
        // silent.
        if (this.lastGossipTime == timestamp) {
            EntityVoices.onEvent(this.talkingvillagers$self(), EventCatalog.GOSSIP);
        }
    }

    /** A child was born. */
    @Inject(method = "getBreedOffspring", at = @At("RETURN"))
    private void talkingvillagers$birth(ServerLevel level, AgeableMob partner,
                                        CallbackInfoReturnable<Villager> cir) {
        // getBreedOffspring may return null. No birth line plays then.
        Villager child = cir.getReturnValue();
        Villager parent = this.talkingvillagers$self();
        // Skip when there is no child or the villager was paired with itself.
        if (child != null && partner != parent) EntityVoices.onBirth(child, parent, partner);
    }

    // talkingvillagers$growUp - handles event when they grown up.
    @Inject(method = "ageBoundaryReached", at = @At("HEAD"))
    private void talkingvillagers$growUp(CallbackInfo ci) {
        // Server side only, and only once the villager is no longer a baby.
        Villager self = this.talkingvillagers$self();
        // HEAD: isBaby() is read before the rest of ageBoundaryReached runs.
        if (!self.level().isClientSide() && !self.isBaby()) {
            EntityVoices.onGrowUp(self);
        }
    }

    // talkingvillagers$wakeUp - handles wake event when this villager wakes up.
    @Inject(method = "stopSleeping", at = @At("TAIL"))
    private void talkingvillagers$wakeUp(CallbackInfo ci) {
        // isAlive keeps a villager that is no longer alive from voicing a wake-up. The daylight
        // check keeps night-time wakes silent.
        Villager self = this.talkingvillagers$self();
        // Only voiced while it is bright outside.
        if (!self.level().isClientSide() && self.isAlive() && self.level().isBrightOutside()) {
            EntityVoices.onEvent(self, EventCatalog.WAKE_UP);
        }
    }

    // talkingvillagers$reputationEvent - handles when a zombie villager is cured.
    @Inject(method = "onReputationEventFrom", at = @At("TAIL"))
    private void talkingvillagers$reputationEvent(ReputationEventType type, Entity source,
                                                  CallbackInfo ci) {
        // Only cures are voiced. Every other reputation event is ignored.
        if (type == ReputationEventType.ZOMBIE_VILLAGER_CURED) {
            EntityVoices.onCured(this.talkingvillagers$self());
        }
    }

    // V1 DATA MIGRATION
    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void talkingvillagers$migrateV1(ValueInput input, CallbackInfo ci) {
        // TAIL: runs after the vanilla save data has been read, so migrate sees a fully loaded
        // villager.
        LegacyVoices.migrate(talkingvillagers$self(), input);
    }
}

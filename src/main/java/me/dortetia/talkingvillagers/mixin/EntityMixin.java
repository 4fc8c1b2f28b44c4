package me.dortetia.talkingvillagers.mixin;

import me.dortetia.talkingvillagers.voice.EntityVoices;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Where a speaking kind's vanilla sound is replaced by a voice line. */
@Mixin(Entity.class)
public abstract class EntityMixin {

    // Server side only. The vanilla sound is cancelled when the voice consumed it.
    @Inject(method = "playSound(Lnet/minecraft/sounds/SoundEvent;FF)V", at = @At("HEAD"), cancellable = true)
    private void talkingvillagers$voiceSound(SoundEvent sound, float volume, float pitch, CallbackInfo ci) {
        if ((Object) this instanceof LivingEntity self && !self.level().isClientSide()
                && EntityVoices.onVanillaSound(self, sound)) {
            ci.cancel();
        }
    }
}

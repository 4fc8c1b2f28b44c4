/*
 * Gives read access to Vindicator's private isJohnny field.
 */
package me.dortetia.talkingvillagers.mixin;

import net.minecraft.world.entity.monster.illager.Vindicator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes {@code Vindicator}'s {@code isJohnny} flag.
 */
@Mixin(Vindicator.class)
public interface VindicatorAccessor {

    /**
     * Generated getter for that flag.
     */
    @Accessor("isJohnny")
    boolean talkingvillagers$isJohnny();
}

// Stand-in for Minecraft's MobEffects (effect constants), for compiling and running the mod without the game.
package net.minecraft.world.effect;

public final class MobEffects {
    public static final MobEffect HERO_OF_THE_VILLAGE = new MobEffect();

    private MobEffects() {
    }
}

// Stand-in for Minecraft's ReputationEventType, for compiling and running the mod without the game.
package net.minecraft.world.entity.ai.village;

public record ReputationEventType(String name) {
    public static final ReputationEventType ZOMBIE_VILLAGER_CURED = new ReputationEventType("zombie_villager_cured");
}

// Stand-in for Minecraft's VillagerProfession, for compiling and running the mod without the game.
package net.minecraft.world.entity.npc.villager;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** A villager's job, held under its registry key. */
public final class VillagerProfession {
    public static final Holder<VillagerProfession> NONE = register("none");

    private VillagerProfession() {
    }

    private static Holder<VillagerProfession> register(String name) {
        return new Holder.Reference<>(new ResourceKey<>(Identifier.withDefaultNamespace("villager_profession"),
                Identifier.withDefaultNamespace(name)), new VillagerProfession());
    }
}

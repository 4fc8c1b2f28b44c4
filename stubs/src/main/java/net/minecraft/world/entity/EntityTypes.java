// Stand-in for Minecraft's EntityTypes (the entity type constants), for compiling and running the mod without the game.
package net.minecraft.world.entity;

import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.illager.Illusioner;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.raid.Raider;

public final class EntityTypes {
    public static final EntityType<Villager> VILLAGER = new EntityType<>("villager", Villager::new);
    /**
     * The wandering trader is created here as a plain AbstractVillager, and the witch and evoker
     * as plain Raider, whereas Minecraft creates its own WanderingTrader, Witch and Evoker classes
     * for them.
     */
    public static final EntityType<AbstractVillager> WANDERING_TRADER =
            new EntityType<>("wandering_trader", AbstractVillager::new);
    public static final EntityType<Raider> WITCH = new EntityType<>("witch", Raider::new);
    public static final EntityType<Pillager> PILLAGER = new EntityType<>("pillager", Pillager::new);
    public static final EntityType<Vindicator> VINDICATOR = new EntityType<>("vindicator", Vindicator::new);
    public static final EntityType<Raider> EVOKER = new EntityType<>("evoker", Raider::new);
    public static final EntityType<Illusioner> ILLUSIONER = new EntityType<>("illusioner", Illusioner::new);
    public static final EntityType<Zombie> ZOMBIE = new EntityType<>("zombie", Zombie::new);
    public static final EntityType<Vex> VEX = new EntityType<>("vex", Vex::new);
    /** Players are not created from their type. */
    public static final EntityType<Player> PLAYER = new EntityType<>("player", (type, level) -> {
        throw new UnsupportedOperationException("players join through the player list");
    });

    private EntityTypes() {
    }
}

package me.dortetia.talkingvillagers.voice;

import java.util.Map;
import java.util.Optional;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;

/** Maps Minecraft {@link Entity} types onto the neutral {@link EntityKind} the catalog uses. */
public final class EntityKinds {

    /**
     * Immutable map; a duplicate key makes class initialisation fail. Only these seven types map,
     * so every other entity yields empty.
     */
    private static final Map<EntityType<?>, EntityKind> KINDS = Map.of(
            EntityTypes.VILLAGER, EntityKind.VILLAGER,
            EntityTypes.WANDERING_TRADER, EntityKind.WANDERING_TRADER,
            EntityTypes.WITCH, EntityKind.WITCH,
            EntityTypes.PILLAGER, EntityKind.PILLAGER,
            EntityTypes.VINDICATOR, EntityKind.VINDICATOR,
            EntityTypes.EVOKER, EntityKind.EVOKER,
            EntityTypes.ILLUSIONER, EntityKind.ILLUSIONER);

    private EntityKinds() {}

    /** The kind for an entity, or empty if its type isn't mapped. */
    public static Optional<EntityKind> of(Entity entity) {
        // A type missing from the map gives null, which becomes empty here.
        return Optional.ofNullable(KINDS.get(entity.getType()));
    }
}

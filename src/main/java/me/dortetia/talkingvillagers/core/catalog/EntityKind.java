/*
 * Names the mob kinds a voice can belong to, with lowercase ids for lookup and a group word that
 * stands for all four illager kinds.
 */
package me.dortetia.talkingvillagers.core.catalog;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum EntityKind {
    VILLAGER, WANDERING_TRADER, WITCH, PILLAGER, VINDICATOR, EVOKER, ILLUSIONER;

    public static final String ILLAGER_GROUP = "illager";

    public static final Set<EntityKind> ILLAGERS =
            EnumSet.of(PILLAGER, VINDICATOR, EVOKER, ILLUSIONER);

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static Optional<EntityKind> byId(final String id) {
        for (final EntityKind kind : values()) {
            if (kind.id().equals(id)) return Optional.of(kind);
        }
        return Optional.empty();
    }

    /**
     * Returns a fresh mutable set: "illager" gives the four illagers, a matching id gives one
     * kind, and any other value, null included, gives an empty set.
     */
    public static Set<EntityKind> resolve(final String value) {
        if (ILLAGER_GROUP.equals(value)) return EnumSet.copyOf(ILLAGERS);
        return byId(value).map(EnumSet::of).orElseGet(() -> EnumSet.noneOf(EntityKind.class));
    }
}

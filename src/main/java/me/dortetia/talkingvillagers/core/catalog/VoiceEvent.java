/*
 * One voice event: its id, the kinds it applies to and an optional parent; kinds is copied into an
 * immutable set.
 */
package me.dortetia.talkingvillagers.core.catalog;

import java.util.Optional;
import java.util.Set;

public record VoiceEvent(
        String id,
        Set<EntityKind> kinds,
        Optional<VoiceEvent> parent) {

    public VoiceEvent {
        kinds = Set.copyOf(kinds);
    }

    public boolean appliesTo(final EntityKind kind) {
        return kinds.contains(kind);
    }
}

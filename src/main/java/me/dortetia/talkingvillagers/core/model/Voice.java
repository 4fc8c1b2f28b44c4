package me.dortetia.talkingvillagers.core.model;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;

/**
 * A voice persona within a pack: compatibility pool, properties, and its audio lines per event.
 *
 * @param id identifier (unique within its pack)
 * @param entities which entity kinds this voice is compatible with
 * @param child child voice; excluded from language candidates
 * @param language language tag, or empty → pack default language
 * @param pitch pitch range; sampled per play
 * @param weight relative probability of selection
 * @param lines voice lines per event id
 * @param legacyIds former ids of this voice
 */
public record Voice(
        String id,
        String name,
        Set<EntityKind> entities,
        Gender gender,
        boolean child,
        Optional<String> language,
        PitchRange pitch,
        int weight,
        Map<String, List<VoiceLine>> lines,
        List<String> legacyIds) {
    /**
     * Copies keep the record immutable, so later edits to the caller's collections do not show
     * through.
     */
    public Voice {
        entities = Set.copyOf(entities);
        lines = Map.copyOf(lines);
        legacyIds = List.copyOf(legacyIds);
    }

    /** Convenience constructor without former identifiers. */
    public Voice(
            String id,
            String name,
            Set<EntityKind> entities,
            Gender gender,
            boolean child,
            Optional<String> language,
            PitchRange pitch,
            int weight,
            Map<String, List<VoiceLine>> lines) {
        // Same as the canonical constructor with an empty legacy id list.
        this(id, name, entities, gender, child, language, pitch, weight, lines, List.of());
    }

    public List<VoiceLine> lines(VoiceEvent event) {
        // Lookup is by event id string. An event without an entry yields an empty list, never
        // null.
        return lines.getOrDefault(event.id(), List.of());
    }

    public boolean hasLines(VoiceEvent event) {
        // False also for an event mapped to an empty list.
        return !lines(event).isEmpty();
    }
}

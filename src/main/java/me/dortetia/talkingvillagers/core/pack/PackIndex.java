/*
 * Builds an immutable lookup over loaded voicepacks in one pass. Usable packs are sorted newest
 * version first, then by file name, and the first pack for each hash and each enabled id wins.
 * Cached packs join only the hash map, so they can be served but never contribute voices. Voices
 * of the active packs are then resolved and grouped by entity kind. The accessors only read these
 * maps.
 */
package me.dortetia.talkingvillagers.core.pack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoicePack;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.util.Versions;

/**
 * Immutable index over all voicepacks and the voices contained therein.
 */
public record PackIndex(
        List<LoadedPack> all,
        List<LoadedPack> cached,
        Map<String, LoadedPack> active,
        Map<String, LoadedPack> byHash,
        Map<VoiceRef, ResolvedVoice> voices,
        Map<EntityKind, List<ResolvedVoice>> voicesByKind) {
    /**
     * Holds no packs and enables every id, so all maps are empty.
     */
    public static final PackIndex EMPTY = build(List.of(), id -> true);

    /** Create an index without cached packs. */
    public static PackIndex build(List<LoadedPack> packs, Predicate<String> enabled) {
        return build(packs, List.of(), enabled);
    }

    /**
     * Cached packs are only indexed by hash for serving; their voices are never activated.
     */
    public static PackIndex build(
            List<LoadedPack> packs, List<LoadedPack> cached, Predicate<String> enabled) {
        Map<String, LoadedPack> active = new LinkedHashMap<>();
        Map<String, LoadedPack> byHash = new LinkedHashMap<>();

        // Newest version wins between versions, then file name as a tiebreaker.
        Comparator<LoadedPack> newestFirst = Comparator
                .comparing((LoadedPack loaded) -> loaded.pack().orElseThrow().version(), Versions.COMPARATOR)
                .reversed();

        // Sorting before putIfAbsent decides which pack wins. With two enabled packs of one id at
        // equal versions in a.voicepack and b.voicepack, a.voicepack sorts first and becomes
        // active.
        packs.stream()
                .filter(LoadedPack::isUsable)
                .sorted(newestFirst.thenComparing(loaded -> loaded.source().getFileName().toString()))
                .forEach(
                        loaded -> {
                            // Every usable pack is reachable by hash, enabled or not
                            byHash.putIfAbsent(loaded.sha256(), loaded);
                            String id = loaded.pack().orElseThrow().id();
                            if (enabled.test(id)) {
                                active.putIfAbsent(id, loaded);
                            }
                        });
        // Cache entries are added after the pack directory, so a hash already taken by a regular
        // pack keeps that pack.
        cached.stream().filter(LoadedPack::isUsable).forEach(loaded -> byHash.putIfAbsent(loaded.sha256(), loaded));

        Map<VoiceRef, ResolvedVoice> voices = new LinkedHashMap<>();
        Map<EntityKind, List<ResolvedVoice>> byKind = new EnumMap<>(EntityKind.class);
        active.values().stream()
                .flatMap(loaded -> loaded.pack().orElseThrow().resolvedVoices().stream())
                .forEach(
                        voice -> {
                            // Because this uses put, a later voice with the same ref replaces an
                            // earlier one here, while byKind keeps both.
                            voices.put(voice.ref(), voice);
                            // A voice fitting several kinds goes into each kind's list; kinds
                            // without voices get no entry.
                            for (EntityKind kind : voice.voice().entities()) {
                                byKind.computeIfAbsent(kind, k -> new ArrayList<>()).add(voice);
                            }
                        });
        // Lists are frozen here because Map.copyOf copies only the map, not its mutable list
        // values.
        byKind.replaceAll((k, list) -> List.copyOf(list));

        return new PackIndex(
                List.copyOf(packs),
                List.copyOf(cached),
                Map.copyOf(active),
                Map.copyOf(byHash),
                Map.copyOf(voices),
                Map.copyOf(byKind));
    }

    public Collection<LoadedPack> activePacks() {
        return active.values();
    }

    public Optional<VoicePack> pack(String id) {
        // Only active packs are found; disabled or cached packs give empty even though byHash
        // holds them.
        return Optional.ofNullable(active.get(id)).flatMap(LoadedPack::pack);
    }

    public Optional<ResolvedVoice> voice(VoiceRef ref) {
        return Optional.ofNullable(voices.get(ref));
    }

    /** Active voices compatible with the given entity kind. */
    public List<ResolvedVoice> voicesFor(EntityKind kind) {
        return voicesByKind.getOrDefault(kind, List.of());
    }

    public Optional<LoadedPack> byHash(String sha256) {
        return Optional.ofNullable(byHash.get(sha256));
    }

    public Optional<LoadedPack> packOf(VoiceRef ref) {
        // Checks only the pack id, so it returns the active pack even if that pack has no such
        // voice.
        return Optional.ofNullable(active.get(ref.packId()));
    }

    /** All languages of the active voices. */
    public Set<String> languages() {
        // The TreeSet gives sorted, deduplicated languages, built as a fresh mutable set on each
        // call.
        Set<String> languages = new TreeSet<>();
        voices.values().forEach(voice -> languages.add(voice.language()));
        return languages;
    }
}

/*
 * Persistent per-level record of the language anchored to village and outsider positions and of
 * each raid's language. CODEC turns it into and out of saved data, and get fetches or creates the
 * single instance. Raid ids are stored as decimal strings because they serve as map keys. Changes
 * made through villages() or outsiders() must be followed by setDirty() from the caller, while
 * setRaidLanguage marks itself.
 */
package me.dortetia.talkingvillagers.language;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntPredicate;

import me.dortetia.talkingvillagers.TalkingVillagers;
import me.dortetia.talkingvillagers.core.language.LanguageAnchors;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The persistent language state: which language is spoken around which village and around which
 * outsider spot, and which language each raid speaks.
 */
public final class LanguageData extends SavedData {
    /**
     * An anchor is saved as separate x, y, z integer fields plus its language string.
     */
    private static final Codec<LanguageAnchors.Anchor> ANCHOR = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("x").forGetter(LanguageAnchors.Anchor::x),
            Codec.INT.fieldOf("y").forGetter(LanguageAnchors.Anchor::y),
            Codec.INT.fieldOf("z").forGetter(LanguageAnchors.Anchor::z),
            Codec.STRING.fieldOf("language").forGetter(LanguageAnchors.Anchor::language)
    ).apply(instance, LanguageAnchors.Anchor::new));

    /**
     * Absent fields decode as empty lists or an empty map.
     */
    private static final Codec<LanguageData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ANCHOR.listOf().optionalFieldOf("villages", List.of()).forGetter(d -> d.villages.anchors()),
            ANCHOR.listOf().optionalFieldOf("outsiders", List.of()).forGetter(d -> d.outsiders.anchors()),
            Codec.unboundedMap(Codec.STRING, Codec.STRING)
                    .optionalFieldOf("raids", Map.of()).forGetter(d -> d.raids)
    ).apply(instance, (villages, outsiders, raids) -> new LanguageData(villages, outsiders, raids)));

    /**
     * LanguageData::new is the no-argument constructor, used when the level has no saved entry
     * yet.
     */
    public static final SavedDataType<LanguageData> TYPE = new SavedDataType<>(
            TalkingVillagers.id("languages"), LanguageData::new, CODEC, null
    );

    private final LanguageAnchors villages;
    private final LanguageAnchors outsiders;
    private final Map<String, String> raids;

    public LanguageData() {
        this(List.of(), List.of(), Map.of());
    }

    private LanguageData(List<LanguageAnchors.Anchor> villages, List<LanguageAnchors.Anchor> outsiders,
                         Map<String, String> raids) {
        this.villages = new LanguageAnchors(villages);
        this.outsiders = new LanguageAnchors(outsiders);
        // Copied into a HashMap because the Map.of() default is immutable, and setRaidLanguage
        // modifies this map.
        this.raids = new HashMap<>(raids);
    }

    public static LanguageData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    public LanguageAnchors villages() {
        return villages;
    }

    public LanguageAnchors outsiders() {
        return outsiders;
    }

    /** Which language this raid is already speaking, if it has been seen before. */
    public Optional<String> raidLanguage(int raidId) {
        // Raid 7 is looked up under the key "7".
        return Optional.ofNullable(raids.get(Integer.toString(raidId)));
    }

    /**
     * Remembers the raid's language. Ids of raids that no longer exist are pruned on the way.
     */
    public void setRaidLanguage(int raidId, String language, IntPredicate raidExists) {
        // Pruning happens before the put, so the new id is kept even when raidExists rejects it.
        // For {"3","5"} with raid 5 gone, setting raid 8 leaves {"3","8"}.
        raids.keySet().removeIf(id -> !raidExists.test(Integer.parseInt(id)));
        raids.put(Integer.toString(raidId), language);
        setDirty();
    }
}

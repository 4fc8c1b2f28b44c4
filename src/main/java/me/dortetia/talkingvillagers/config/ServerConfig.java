/*
 * Server-side settings kept as one immutable record, with a codec that checks numeric ranges and
 * enum names and fills absent keys from DEFAULT. The compact constructor copies the five string
 * lists into immutable lists. Each with method rebuilds the whole record with one value changed;
 * the three enable toggles go through toggle, which keeps those lists free of duplicates.
 * assignment and language copy subsets of the fields into the settings objects used by the
 * voice-assignment and language code.
 */
package me.dortetia.talkingvillagers.config;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.language.LanguageMode;
import me.dortetia.talkingvillagers.core.language.LanguageSettings;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.select.VoiceCriteria;
import me.dortetia.talkingvillagers.core.voice.AssignmentSettings;

/**
 * The server tuning gathered in one place: voice assignment, language
 * settings, the on/off lists, the simultaneous-speaker cap and the pack
 * download settings. Changes are saved through
 * {@link me.dortetia.talkingvillagers.config.Configs#setServer}.
 */
public record ServerConfig(
        double femaleChance,
        double witchFemaleChance,
        VoiceCriteria.ChildFallback childFallback,

        LanguageMode languageMode,
        List<String> preferredLanguages,
        List<String> allowedLanguages,
        boolean strictLanguage,
        int villageRadius,
        LanguageSettings.TraderLanguage traderLanguage,
        LanguageSettings.RaidLanguage raidLanguage,

        List<String> disabledEntities,
        List<String> disabledPacks,
        List<String> disabledVoices,

        int maxConcurrentSpeakers,
        PackDownload packDownload
) {

    /** Settings for sending voicepacks to players. */
    public record PackDownload(boolean enabled, String url, int kbpsPerPlayer, int maxPackSizeMb) {

        /**
         * Defaults: sending enabled, an empty url, 2048 kbps per player and a 100 MB size cap.
         */
        public static final PackDownload DEFAULT = new PackDownload(true, "", 2048, 100);

        /**
         * kbpsPerPlayer must lie in 64 to 1000000 and maxPackSizeMb in 1 to 2000; intRange turns
         * any other value into a decode error instead of clamping it.
         */
        public static final Codec<PackDownload> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.BOOL.optionalFieldOf("enabled", DEFAULT.enabled)
                        .forGetter(PackDownload::enabled),
                Codec.STRING.optionalFieldOf("url", DEFAULT.url)
                        .forGetter(PackDownload::url),
                Codec.intRange(64, 1000000).optionalFieldOf("kbpsPerPlayer", DEFAULT.kbpsPerPlayer)
                        .forGetter(PackDownload::kbpsPerPlayer),
                Codec.intRange(1, 2000).optionalFieldOf("maxPackSizeMb", DEFAULT.maxPackSizeMb)
                        .forGetter(PackDownload::maxPackSizeMb)
        ).apply(i, PackDownload::new));
    }

    /**
     * Declared above CODEC because static fields initialize in order, and
     * RecordCodecBuilder.create runs its lambda right away, reading DEFAULT's values as fallbacks.
     * The defaults are a 0.5 female chance, 1.0 for witches, a village radius of 64 and at most 3
     * simultaneous speakers.
     */
    public static final ServerConfig DEFAULT = new ServerConfig(
            0.5, 1.0, VoiceCriteria.ChildFallback.VANILLA,
            LanguageMode.ANY, List.of(), List.of(), false, 64,
            LanguageSettings.TraderLanguage.RANDOM, LanguageSettings.RaidLanguage.RANDOM,
            List.of(), List.of(), List.of(), 3, PackDownload.DEFAULT);

    /**
     * Only the lists are processed here; numbers are not range-checked, so the codec ranges apply
     * only when a file is decoded, and a with method can hold any value it is given. List.copyOf
     * also detaches the caller's list, so later edits to it do not reach this config.
     */
    public ServerConfig {
        preferredLanguages = List.copyOf(preferredLanguages);
        allowedLanguages = List.copyOf(allowedLanguages);
        disabledEntities = List.copyOf(disabledEntities);
        disabledPacks = List.copyOf(disabledPacks);
        disabledVoices = List.copyOf(disabledVoices);
    }

    /**
     * Accepted ranges: both chances 0 to 1, villageRadius 8 to 512, maxConcurrentSpeakers 1 to 50.
     * apply hands the decoded values to ServerConfig::new by position, so the order of this group
     * must match the component order exactly. group takes at most 16 fields; this record uses 15,
     * and PackDownload is nested under one key.
     */
    public static final Codec<ServerConfig> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.doubleRange(0, 1).optionalFieldOf("femaleChance", DEFAULT.femaleChance)
                    .forGetter(ServerConfig::femaleChance),
            Codec.doubleRange(0, 1).optionalFieldOf("witchFemaleChance", DEFAULT.witchFemaleChance)
                    .forGetter(ServerConfig::witchFemaleChance),
            enumCodec(VoiceCriteria.ChildFallback.values()).optionalFieldOf("childFallback", DEFAULT.childFallback)
                    .forGetter(ServerConfig::childFallback),

            enumCodec(LanguageMode.values()).optionalFieldOf("languageMode", DEFAULT.languageMode)
                    .forGetter(ServerConfig::languageMode),
            Codec.STRING.listOf().optionalFieldOf("preferredLanguages", DEFAULT.preferredLanguages)
                    .forGetter(ServerConfig::preferredLanguages),
            Codec.STRING.listOf().optionalFieldOf("allowedLanguages", DEFAULT.allowedLanguages)
                    .forGetter(ServerConfig::allowedLanguages),
            Codec.BOOL.optionalFieldOf("strictLanguage", DEFAULT.strictLanguage)
                    .forGetter(ServerConfig::strictLanguage),
            Codec.intRange(8, 512).optionalFieldOf("villageRadius", DEFAULT.villageRadius)
                    .forGetter(ServerConfig::villageRadius),
            enumCodec(LanguageSettings.TraderLanguage.values()).optionalFieldOf("traderLanguage", DEFAULT.traderLanguage)
                    .forGetter(ServerConfig::traderLanguage),
            enumCodec(LanguageSettings.RaidLanguage.values()).optionalFieldOf("raidLanguage", DEFAULT.raidLanguage)
                    .forGetter(ServerConfig::raidLanguage),

            Codec.STRING.listOf().optionalFieldOf("disabledEntities", DEFAULT.disabledEntities)
                    .forGetter(ServerConfig::disabledEntities),
            Codec.STRING.listOf().optionalFieldOf("disabledPacks", DEFAULT.disabledPacks)
                    .forGetter(ServerConfig::disabledPacks),
            Codec.STRING.listOf().optionalFieldOf("disabledVoices", DEFAULT.disabledVoices)
                    .forGetter(ServerConfig::disabledVoices),

            Codec.intRange(1, 50)
                    .optionalFieldOf("maxConcurrentSpeakers", DEFAULT.maxConcurrentSpeakers)
                    .forGetter(ServerConfig::maxConcurrentSpeakers),
            PackDownload.CODEC.optionalFieldOf("packDownload", PackDownload.DEFAULT)
                    .forGetter(ServerConfig::packDownload)
    ).apply(i, ServerConfig::new));

    /** {@code true} unless the entity kind is in the disabled-entity list. */
    public boolean isEnabled(EntityKind kind) {
        // Exact, case-sensitive comparison with the kind's id, the same string withEntityEnabled
        // stores.
        return !disabledEntities.contains(kind.id());
    }

    /** {@code true} unless the named pack is in the disabled-pack list. */
    public boolean isPackEnabled(String packId) {
        // Configs installs this check as the voicepack repository's enable filter.
        return !disabledPacks.contains(packId);
    }

    /** {@code true} unless the voice (full id) is in the disabled-voice list. */
    public boolean isVoiceEnabled(VoiceRef ref) {
        // Voices are keyed by the VoiceRef's toString form, the same text withVoiceEnabled adds,
        // so a change to that format would orphan saved entries.
        return !disabledVoices.contains(ref.toString());
    }

    // ---- fluent updates ----------------------------------------------------

    public ServerConfig withFemaleChance(double v) {
        // Every with method passes all fifteen components by position, so adding or reordering a
        // component means editing each of these calls.
        return new ServerConfig(v, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    public ServerConfig withWitchFemaleChance(double v) {
        return new ServerConfig(femaleChance, v, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    public ServerConfig withChildFallback(VoiceCriteria.ChildFallback v) {
        return new ServerConfig(femaleChance, witchFemaleChance, v, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }

    public ServerConfig withLanguageMode(LanguageMode v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, v,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    /**
     * The given list is copied by the compact constructor; it may be in any order, and that order
     * is kept.
     */
    public ServerConfig withPreferredLanguages(List<String> v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                v, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    public ServerConfig withAllowedLanguages(List<String> v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, v, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    /**
     * strictLanguage feeds both assignment() and language(), so this one flag affects both
     * modules.
     */
    public ServerConfig withStrictLanguage(boolean v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, v, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    public ServerConfig withTraderLanguage(LanguageSettings.TraderLanguage v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                v, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    public ServerConfig withRaidLanguage(LanguageSettings.RaidLanguage v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, v, disabledEntities, disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }

    /**
     * Disabling adds the kind's id to disabledEntities and enabling removes it; disabling a kind
     * that is already off leaves the list as it was.
     */
    public ServerConfig withEntityEnabled(EntityKind kind, boolean enabled) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, toggle(disabledEntities, kind.id(), !enabled), disabledPacks,
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    /**
     * Editing disabledPacks here is what Configs.setServer detects to decide whether to reload
     * voicepacks.
     */
    public ServerConfig withPackEnabled(String packId, boolean enabled) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, toggle(disabledPacks, packId, !enabled),
                disabledVoices, maxConcurrentSpeakers, packDownload);
    }
    /**
     * The key is ref.toString(), matching the lookup in isVoiceEnabled.
     */
    public ServerConfig withVoiceEnabled(VoiceRef ref, boolean enabled) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                toggle(disabledVoices, ref.toString(), !enabled),
                maxConcurrentSpeakers, packDownload);
    }

    public ServerConfig withMaxConcurrentSpeakers(int v) {
        return new ServerConfig(femaleChance, witchFemaleChance, childFallback, languageMode,
                preferredLanguages, allowedLanguages, strictLanguage, villageRadius,
                traderLanguage, raidLanguage, disabledEntities, disabledPacks,
                disabledVoices, v, packDownload);
    }

    /**
     * A LinkedHashSet keeps the first-seen order and drops repeats, so toggling one id also
     * collapses any duplicates already in the list: [a, b, a] plus c gives [a, b, c]. Removing an
     * absent id changes nothing, and the result is immutable.
     */
    private static List<String> toggle(List<String> list, String id, boolean add) {
        LinkedHashSet<String> set = new LinkedHashSet<>(list);
        if (add) set.add(id); else set.remove(id);
        return List.copyOf(set);
    }

    // ---- module settings ---------------------------------------------------

    public AssignmentSettings assignment() {
        // Builds a new object on each call from the current fields; it holds no link back to this
        // config.
        return new AssignmentSettings(
                femaleChance, witchFemaleChance, childFallback, strictLanguage);
    }

    /**
     * The two language lists are passed on as the immutable copies this record holds.
     */
    public LanguageSettings language() {
        return new LanguageSettings(languageMode, preferredLanguages, allowedLanguages,
                strictLanguage, villageRadius, traderLanguage, raidLanguage);
    }

    // ---- codec helpers -----------------------------------------------------

    private static <E extends Enum<E>> Codec<E> enumCodec(E[] values) {
        // Decoding matches the lowercased constant name exactly, so "any" maps to LanguageMode.ANY
        // but "ANY" gives an error; encoding writes the same lowercase name, so files round-trip.
        return Codec.STRING.comapFlatMap(
                s -> {
                    for (E e : values) if (e.name().toLowerCase(Locale.ROOT).equals(s)) {
                        return DataResult.success(e);
                    }
                    // The error message is built only when the error is read, through the
                    // supplier.
                    return DataResult.error(() -> "Unknown value " + s);
                },
                e -> e.name().toLowerCase(Locale.ROOT));
    }
}

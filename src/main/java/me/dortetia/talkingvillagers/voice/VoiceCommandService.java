/*
 * Carries out command-level voice edits on entities: reading an identity, forcing or randomizing a
 * voice, muting, changing gender or language, and setting a language for a whole village area.
 * Each edit reads the identity through identity, which also creates and stores one for supported
 * entities that lack it. It then writes a changed copy through the attachment service, and most
 * edits ask EntityVoices.reassign for the voice that now applies. Further helpers play a line,
 * choose a sample event, and count voice usage in a level.
 */
package me.dortetia.talkingvillagers.voice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.SplittableRandom;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.catalog.EventCatalog;
import me.dortetia.talkingvillagers.core.catalog.VoiceEvent;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.voice.VoiceAssigner;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.language.LanguageData;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;
import me.dortetia.talkingvillagers.server.SpeechService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;

/** Voice operations used by commands. */
public final class VoiceCommandService {
    private static final SplittableRandom RANDOM = new SplittableRandom();
    /**
     * Events tried in this order when a voice needs a sample line; any catalog event is the
     * fallback.
     */
    private static final List<VoiceEvent> SAMPLE_EVENTS = List.of(
        EventCatalog.GREETING, EventCatalog.AMBIENT, EventCatalog.RANDOM, EventCatalog.HURT);

    private VoiceCommandService() {}

    public enum SetResult { OK, UNSUPPORTED, WRONG_KIND, WRONG_AGE }

    /**
     * The result is empty only for entity kinds that have no voice support.
     */
    public static Optional<VoiceIdentity> identity(LivingEntity entity) {
        Optional<EntityKind> kind = EntityVoices.kindOf(entity);
        if (kind.isEmpty()) return Optional.empty();
        // The returned voice is discarded; the attachment is read only after this call.
        EntityVoices.voice(entity);
        Optional<VoiceIdentity> identity = Services.ATTACHMENTS.getIdentity(entity);
        // With no stored identity, a gender is rolled for the kind and a voiceless identity is
        // saved, so every later call finds one.
        if (identity.isEmpty()) {
            Gender gender = VoiceAssigner.rollGender(Configs.server().assignment(), kind.get(), RANDOM);
            identity = Optional.of(VoiceIdentity.withoutVoice(gender, entity.isBaby(), Optional.empty()));
            Services.ATTACHMENTS.setIdentity(entity, identity.get());
        }
        return identity;
    }

    public static SetResult setVoice(LivingEntity entity, ResolvedVoice voice, boolean force) {
        Optional<EntityKind> kind = EntityVoices.kindOf(entity);
        if (kind.isEmpty()) return SetResult.UNSUPPORTED;
        // force skips the kind and age checks but never the unsupported-kind check above.
        if (!force && !voice.voice().entities().contains(kind.get())) return SetResult.WRONG_KIND;
        if (!force && voice.voice().child() != entity.isBaby()) return SetResult.WRONG_AGE;
        // This cannot be empty, because identity only returns empty when the kind is missing, and
        // that case has already returned.
        VoiceIdentity current = identity(entity).orElseThrow();
        // A fresh pitch is sampled from the voice's pitch range on every set, and the identity's
        // gender becomes the voice's gender.
        Services.ATTACHMENTS.setIdentity(entity, current.withVoice(
            voice.ref(), voice.voice().pitch().sample(RANDOM), entity.isBaby(), true)
            .adoptingGenderOf(voice.voice().gender()));
        return SetResult.OK;
    }

    public static Optional<ResolvedVoice> randomize(LivingEntity entity, boolean keepGender) {
        Optional<VoiceIdentity> current = identity(entity);
        if (current.isEmpty()) return Optional.empty();
        VoiceIdentity identity = current.get();
        Gender gender = keepGender ? identity.gender()
            : EntityVoices.kindOf(entity)
                .map(kind -> VoiceAssigner.rollGender(Configs.server().assignment(), kind, RANDOM))
                .orElse(identity.gender());
        // The old voice is kept only when the gender is unchanged, including when a rolled gender
        // matches the old one; manual and muted are both cleared before reassign picks a voice.
        VoiceIdentity unlocked = new VoiceIdentity(
            gender, gender == identity.gender() ? identity.voice() : Optional.empty(),
            identity.pitch(), entity.isBaby(), identity.language(), false, false);
        Services.ATTACHMENTS.setIdentity(entity, unlocked);
        return EntityVoices.reassign(entity);
    }

    public static boolean mute(LivingEntity entity) {
        Optional<VoiceIdentity> current = identity(entity);
        current.ifPresent(identity -> Services.ATTACHMENTS.setIdentity(entity, identity.mute()));
        // Reports whether an identity existed to mute, which is false only for unsupported kinds.
        return current.isPresent();
    }

    public static Optional<ResolvedVoice> setGender(LivingEntity entity, Gender gender) {
        Optional<VoiceIdentity> current = identity(entity);
        if (current.isEmpty()) return Optional.empty();
        Services.ATTACHMENTS.setIdentity(entity, current.get().withGender(gender));
        return EntityVoices.reassign(entity);
    }

    public static Optional<ResolvedVoice> setLanguage(LivingEntity entity, String language) {
        Optional<VoiceIdentity> current = identity(entity);
        if (current.isEmpty()) return Optional.empty();
        Services.ATTACHMENTS.setIdentity(entity, current.get().withLanguage(language));
        return EntityVoices.reassign(entity);
    }

    public static Optional<String> villageLanguage(ServerLevel level, BlockPos pos) {
        return LanguageData.get(level).villages()
            .find(pos.getX(), pos.getY(), pos.getZ(), Configs.server().villageRadius())
            .map(anchor -> anchor.language());
    }

    /**
     * The village language is always stored and the data marked dirty so it is saved; reassigning
     * is optional.
     */
    public static int setVillageLanguage(ServerLevel level, BlockPos pos, String language,
                                         boolean reassign) {
        int radius = Configs.server().villageRadius();
        LanguageData data = LanguageData.get(level);
        data.villages().setLanguage(pos.getX(), pos.getY(), pos.getZ(), radius, language);
        data.setDirty();
        if (!reassign) return 0;
        int changed = 0;
        // The search box is a cube inflated by the radius around pos; villagers with a manual
        // identity are skipped, while those with no identity count as not manual.
        for (Villager villager : level.getEntitiesOfClass(Villager.class, new AABB(pos).inflate(radius))) {
            boolean manual = Services.ATTACHMENTS.getIdentity(villager)
                .map(VoiceIdentity::manual).orElse(false);
            if (!manual) {
                setLanguage(villager, language);
                // The count goes up for each updated villager even when setLanguage finds no voice
                // for it.
                changed++;
            }
        }
        return changed;
    }

    public static boolean say(LivingEntity entity, VoiceEvent event, OptionalInt lineIndex) {
        Optional<ResolvedVoice> voice = EntityVoices.voice(entity);
        if (voice.isEmpty()) return false;
        // The pitch falls back to 1 when no identity is attached; a line index picks one specific
        // line instead of a chosen one.
        float pitch = Services.ATTACHMENTS.getIdentity(entity).map(VoiceIdentity::pitch).orElse(1f);
        if (lineIndex.isPresent()) {
            return SpeechService.speakLine(entity, EntityVoices.state(entity), voice.get(),
                event, lineIndex.getAsInt(), pitch, 1f);
        }
        return SpeechService.speak(entity, EntityVoices.state(entity), voice.get(), event,
            EntityVoices.context(entity), pitch, 1f, true, null);
    }

    /**
     * For example, a voice with only HURT and DEATH lines returns HURT; a voice with no lines at
     * all returns empty.
     */
    public static Optional<VoiceEvent> sampleEvent(ResolvedVoice voice) {
        return SAMPLE_EVENTS.stream().filter(voice.voice()::hasLines).findFirst()
            .or(() -> EventCatalog.all().stream().filter(voice.voice()::hasLines).findFirst());
    }

    /**
     * Tallies how many entities in the level use each voice ref; entities without an identity or
     * without a voice are not counted.
     */
    public static Map<VoiceRef, Integer> usage(ServerLevel level) {
        Map<VoiceRef, Integer> usage = new HashMap<>();
        for (Entity entity : level.getAllEntities()) {
            Services.ATTACHMENTS.getIdentity(entity).flatMap(VoiceIdentity::voice)
                .ifPresent(ref -> usage.merge(ref, 1, Integer::sum));
        }
        return usage;
    }

    public static Optional<ResolvedVoice> resolve(VoiceRef ref) {
        return Voicepacks.index().voice(ref);
    }
}

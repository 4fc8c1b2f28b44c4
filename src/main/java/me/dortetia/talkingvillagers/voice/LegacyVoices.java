/*
 * Upgrades old saved voice data: when an entity is loaded with a "VoiceName" tag and has no voice
 * identity attached yet, migrate looks for a loaded voicepack voice that matches the entity's age
 * and that name. The matching voice becomes the entity's identity, together with the saved
 * "VoicePitch". If the entity already has an identity, or nothing matches, the entity is left
 * unchanged.
 */
package me.dortetia.talkingvillagers.voice;

import java.util.Optional;
import java.util.SplittableRandom;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.catalog.EntityKind;
import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.ResolvedVoice;
import me.dortetia.talkingvillagers.core.voice.VoiceAssigner;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;
import me.dortetia.talkingvillagers.pack.Voicepacks;
import me.dortetia.talkingvillagers.platform.Services;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.storage.ValueInput;

/** Converts legacy voice tags into the voice identity format. */
public final class LegacyVoices {
    private static final String VOICE_NAME = "VoiceName", VOICE_PITCH = "VoicePitch";
    private static final SplittableRandom RANDOM = new SplittableRandom();

    private LegacyVoices() {}

    public static void migrate(LivingEntity entity, ValueInput input) {
        Optional<String> legacy = input.getString(VOICE_NAME);
        // Stopping when an identity is already present means migration never overwrites one, so
        // loading the same data again has no effect.
        if (legacy.isEmpty() || Services.ATTACHMENTS.getIdentity(entity).isPresent()) return;

        // Prefer voices that list the legacy id explicitly over a plain voice id match
        Optional<ResolvedVoice> voice = Voicepacks.index().voices().values().stream()
            .filter(candidate -> candidate.voice().child() == entity.isBaby())
            .filter(candidate -> candidate.voice().legacyIds().contains(legacy.get()) || candidate.ref().voiceId().equals(legacy.get()))
            .sorted((left, right) -> Boolean.compare(!left.voice().legacyIds().contains(legacy.get()),
                !right.voice().legacyIds().contains(legacy.get())))
            .findFirst();
        if (voice.isEmpty()) return;

        // A missing pitch tag reads as 1; on the next line, any value under 0.1, including zero or
        // a negative, is also replaced by 1.
        float pitch = input.getFloatOr(VOICE_PITCH, 1f);
        // A neutral voice gets a gender rolled with the villager assignment settings whatever the
        // entity's kind; the stored identity is neither manual nor muted.
        Gender gender = voice.get().voice().gender() == Gender.NEUTRAL
            ? VoiceAssigner.rollGender(Configs.server().assignment(), EntityKind.VILLAGER, RANDOM)
            : voice.get().voice().gender();
        Services.ATTACHMENTS.setIdentity(entity, new VoiceIdentity(
            gender, Optional.of(voice.get().ref()), pitch < .1f ? 1f : pitch, entity.isBaby(),
            Optional.of(voice.get().language()), false, false));
    }
}

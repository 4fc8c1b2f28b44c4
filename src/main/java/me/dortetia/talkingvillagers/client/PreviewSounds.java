/*
 * Plays one line of a voicepack for browsing, with at most one preview playing at a time: play
 * stops the previous preview before starting a new one at the configured volume and the given
 * pitch. The sound is not positional, and its sound definition is built directly from its
 * identifier instead of being looked up as a registered sound event.
 */
package me.dortetia.talkingvillagers.client;

import me.dortetia.talkingvillagers.config.Configs;
import me.dortetia.talkingvillagers.core.io.LoadedPack;
import me.dortetia.talkingvillagers.core.model.VoiceLine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.valueproviders.ConstantFloat;

import org.jspecify.annotations.Nullable;

/** Standalone playback of a single line outside of the replacement mechanism (for pack browsing). */
public final class PreviewSounds {
    /**
     * The preview now playing, kept so the next play or stop can halt it.
     */
    private static @Nullable SoundInstance current;

    private PreviewSounds() {}

    public static void play(LoadedPack pack, VoiceLine line, float pitch) {
        SoundManager sounds = Minecraft.getInstance().getSoundManager();
        // Stops the old preview before replacing the reference, because after that it could no
        // longer be stopped.
        stop();
        current = new Preview(VoiceAudio.soundLocation(pack.sha256(), line.file()), Configs.client().volume(), pitch);
        sounds.play(current);
    }

    public static void stop() {
        if (current != null) {
            Minecraft.getInstance().getSoundManager().stop(current);
            current = null;
        }
    }

    private static final class Preview extends AbstractSoundInstance {
        Preview(Identifier location, float volume, float pitch) {
            super(location, SoundSource.VOICE, RandomSource.create());
            this.volume = volume;
            this.pitch = pitch; // The pitch is fixed, no random variation in previews.
            // Relative with no attenuation, so the preview sounds equally loud wherever the player
            // stands.
            this.relative = true;
            this.attenuation = SoundInstance.Attenuation.NONE;
        }

        @Override
        public WeighedSoundEvents getOrResolve(SoundManager soundManager) {
            // Built here because the voice keys are not registered sound events: volume and pitch
            // multipliers of 1, weight 1, a plain file, not streamed or preloaded, with an
            // attenuation distance of 16.
            this.sound = new Sound(this.identifier, ConstantFloat.of(1.0f), ConstantFloat.of(1.0f),
                    1, Sound.Type.FILE, false, false, 16);
            this.soundEvent = new WeighedSoundEvents(this.identifier, null);
            return this.soundEvent;
        }
    }
}

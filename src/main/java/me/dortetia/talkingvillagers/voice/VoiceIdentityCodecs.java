/*
 * Defines how a voice identity is encoded: a named-field codec for saved data and a compact stream
 * codec for network packets. Both encode the same seven fields in the order the VoiceIdentity
 * constructor takes them. Genders and voice refs are saved as strings and checked when read, while
 * the stream codec sends the gender as an enum ordinal. placeholder supplies a neutral, voiceless
 * default.
 */
package me.dortetia.talkingvillagers.voice;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import me.dortetia.talkingvillagers.core.model.Gender;
import me.dortetia.talkingvillagers.core.model.VoiceRef;
import me.dortetia.talkingvillagers.core.voice.VoiceIdentity;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class VoiceIdentityCodecs {
    /**
     * Unknown gender ids and unparseable voice refs produce a DataResult error rather than an
     * exception.
     */
    public static final Codec<Gender> GENDER = Codec.STRING.comapFlatMap(id -> Gender.byId(id)
        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Unknown gender " + id)), Gender::id);
    public static final Codec<VoiceRef> VOICE_REF = Codec.STRING.comapFlatMap(value -> VoiceRef.parse(value)
        .map(DataResult::success).orElseGet(() -> DataResult.error(() -> "Invalid voice " + value)), VoiceRef::toString);

    /**
     * Missing optional fields decode to pitch 1, child false, manual false and muted false, and
     * voice and language decode to empty; only gender is required.
     */
    public static final MapCodec<VoiceIdentity> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        GENDER.fieldOf("gender").forGetter(VoiceIdentity::gender),
        VOICE_REF.optionalFieldOf("voice").forGetter(VoiceIdentity::voice),
        Codec.FLOAT.optionalFieldOf("pitch", 1f).forGetter(VoiceIdentity::pitch),
        Codec.BOOL.optionalFieldOf("child", false).forGetter(VoiceIdentity::child),
        Codec.STRING.optionalFieldOf("language").forGetter(VoiceIdentity::language),
        Codec.BOOL.optionalFieldOf("manual", false).forGetter(VoiceIdentity::manual),
        Codec.BOOL.optionalFieldOf("muted", false).forGetter(VoiceIdentity::muted)
    ).apply(instance, VoiceIdentity::new));
    public static final Codec<VoiceIdentity> CODEC = MAP_CODEC.codec();

    /**
     * The ordinal is sent, so both sides must declare Gender in the same order; an id outside the
     * enum throws on decode.
     */
    private static final StreamCodec<ByteBuf, Gender> GENDER_STREAM =
        ByteBufCodecs.VAR_INT.map(id -> Gender.values()[id], Enum::ordinal);
    /**
     * Voice ref strings are limited to 129 characters and language strings to 64; a ref that fails
     * to parse throws instead of returning an error.
     */
    private static final StreamCodec<ByteBuf, VoiceRef> VOICE_REF_STREAM =
        ByteBufCodecs.stringUtf8(129).map(value -> VoiceRef.parse(value).orElseThrow(), VoiceRef::toString);
    public static final StreamCodec<ByteBuf, VoiceIdentity> STREAM_CODEC = StreamCodec.composite(
        GENDER_STREAM, VoiceIdentity::gender,
        ByteBufCodecs.optional(VOICE_REF_STREAM), VoiceIdentity::voice,
        ByteBufCodecs.FLOAT, VoiceIdentity::pitch,
        ByteBufCodecs.BOOL, VoiceIdentity::child,
        ByteBufCodecs.optional(ByteBufCodecs.stringUtf8(64)), VoiceIdentity::language,
        ByteBufCodecs.BOOL, VoiceIdentity::manual,
        ByteBufCodecs.BOOL, VoiceIdentity::muted,
        VoiceIdentity::new);

    private VoiceIdentityCodecs() {}

    /**
     * An adult, neutral identity with no voice and no language.
     */
    public static VoiceIdentity placeholder() {
        return VoiceIdentity.withoutVoice(Gender.NEUTRAL, false, Optional.empty());
    }
}

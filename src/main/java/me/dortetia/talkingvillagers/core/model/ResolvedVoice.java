package me.dortetia.talkingvillagers.core.model;

/**
 * A voice with its language.
 *
 * @param ref reference to the pack and the voice id
 * @param voice voice
 * @param language Effective language: the voice's own language or the
 *     pack default language.
 */
public record ResolvedVoice(VoiceRef ref, Voice voice, String language) {}

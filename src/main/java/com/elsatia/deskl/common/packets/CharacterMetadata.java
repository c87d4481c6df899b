package com.elsatia.deskl.common.packets;

import lombok.ToString;

/**
 * The character a client chose. Until one is sent the fields are empty, so phrases are dropped.
 */
@ToString
public class CharacterMetadata {
    /** The word that addresses the character; only phrases holding it are answered. */
    public String appeal = "";
    /** The TTS server's voice. */
    public String voiceSpeaker = "";
    /**
     * The LLM's system prompt; a new character choice clears the conversation history.
     */
    public String sysPrompt = "";
    /** Pitch factor of the spoken reply, 1.0 leaves it as the TTS server made it. */
    public float pitch = 1.0f;
}

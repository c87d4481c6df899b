package com.elsatia.deskl.common.packets;

import java.time.Instant;

import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A recognised phrase and the moment it was heard.
 */
@ToString
@NoArgsConstructor
public class PhraseDto {
    public String text;
    public Instant timestamp;

    public PhraseDto(String text) {
        this.text = text;
        // Stamped at creation; the conversation skips a phrase older than ten seconds.
        this.timestamp = Instant.now();
    }
}

/*
 * Holds the shared speech session state: a thread-safe queue of heard phrases, a listen-suppress
 * flag, the current character's metadata and one mutable character-state object. addPhrase queues
 * text only when a character is set, the text contains that character's appeal string and the
 * character has a voice speaker. Consumers check hasPhrases and take phrases with popPhrase.
 * updateCharacter swaps the metadata, empties the queue and resets the state to idle. Each state
 * change sets isDirty.
 */
package com.elsatia.desk.ui.server;

import com.elsatia.deskl.common.packets.CharacterMetadata;
import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.CharacterStateDto;
import com.elsatia.deskl.common.packets.PhraseDto;

import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class SpeechServerState {
    private final Logger logger = LoggerFactory.getLogger(SpeechServerState.class);

    private final Queue<PhraseDto> phrases = new ConcurrentLinkedQueue<>();
    /**
     * Starts true, so listening stays suppressed until a client reports that the character is
     * listening.
     */
    private AtomicBoolean isSuppress = new AtomicBoolean(true);
    private CharacterMetadata characterMetadata = new CharacterMetadata();
    /**
     * One instance serves the whole service: setCharacterState changes its fields in place and
     * characterState returns that same object, so every caller shares it.
     */
    private volatile CharacterStateDto characterStateDto = new CharacterStateDto(CharacterState.IDLE, "", true);

    public boolean hasPhrases() {
        return !phrases.isEmpty();
    }

    public void addPhrase(String text) {
        if (text.isBlank()) {
            return;
        }

        if (characterMetadata == null) {
            return;
        }

        // Only phrases naming the character are queued; for example, with appeal set to a name,
        // any text without that name is dropped.
        if (!text.contains(characterMetadata.appeal)) {
            return;
        }

        // isAllBlank with one argument is true for null, empty or whitespace-only text, so a
        // character without a voice speaker never gets phrases.
        if (StringUtils.isAllBlank(characterMetadata.voiceSpeaker)) {
            return;
        }

        logger.info("Added new phrase to queue: {}", text);
        phrases.add(new PhraseDto(text));
    }

    public int totalPhrases() {
        return phrases.size();
    }

    public PhraseDto popPhrase() {
        // Returns null when the queue is empty.
        return phrases.poll();
    }

    public void updateCharacter(CharacterMetadata data) {
        logger.info("Character updated: {}", characterMetadata);

        characterMetadata = data;
        // Phrases queued for the previous character are discarded.
        phrases.clear();
        setCharacterState(CharacterState.IDLE, "");
        // sent even when already idle, so the client that chose the character hears back
        characterStateDto.isDirty = true;
    }

    public CharacterMetadata character() {
        return characterMetadata;
    }

    public boolean isSuppress() {
        return isSuppress.get();
    }

    public void setSuppress(boolean val) {
        logger.info("Listen suppressing set to: {}", val);
        isSuppress.set(val);
    }

    public void setCharacterState(CharacterState state, String subtitle) {
        // When both the state and the subtitle are unchanged, isDirty is left as it is;
        // Objects.equals also compares null subtitles.
        if (Objects.equals(characterStateDto.subtitle, subtitle) && state == characterStateDto.state) {
            return;
        }

        logger.info("Updated character state {}", characterStateDto);

        characterStateDto.state = state;
        characterStateDto.subtitle = subtitle;
        characterStateDto.isDirty = true;
    }

    public CharacterStateDto characterState() {
        return characterStateDto;
    }
}

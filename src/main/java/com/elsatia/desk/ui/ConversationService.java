/*
 * Turns recognized phrases into spoken replies and keeps clients informed of the character's
 * state. Two single-thread timers run independently: poll() takes the newest queued phrase from
 * SpeechServerState, sends it to the LLM, synthesizes the reply with TTS, pitch-shifts it and
 * plays it. sendCharacterState() broadcasts each state change through the VoiceServer. Both loops
 * share SpeechServerState, so THINKING, TALKING and IDLE set by poll() reach clients within one 32
 * ms tick. Nothing runs until init() is called.
 */
package com.elsatia.desk.ui;

import com.elsatia.desk.ui.audio.AudioEffectsService;
import com.elsatia.desk.ui.audio.AudioPlayer;
import com.elsatia.desk.ui.clients.LLMService;
import com.elsatia.desk.ui.clients.TTSService;
import com.elsatia.desk.ui.server.SpeechServerState;
import com.elsatia.desk.ui.server.VoiceServer;
import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.CharacterStateDto;
import com.elsatia.deskl.common.packets.PhraseDto;

import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

@Service
public class ConversationService {

    private final Logger logger = LoggerFactory.getLogger(ConversationService.class);
    private final AudioPlayer audioPlayer;
    private final TTSService ttsService;
    private final LLMService llmService;
    private final VoiceServer voiceServer;
    private final SpeechServerState speechServerState;
    private final AudioEffectsService audioEffectsService;
    /**
     * Set and cleared only inside poll(), and reset in its finally block, so an early return or an
     * exception never leaves it stuck at true.
     */
    private boolean processing = false;
    /**
     * There is one executor per loop, so a poll blocked on the LLM, TTS or playback never delays
     * state broadcasts.
     */
    private final ScheduledExecutorService updateExecutor = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService characterStateExecutor = Executors.newSingleThreadScheduledExecutor();

    public ConversationService(@Qualifier("paplay") AudioPlayer audioPlayer, TTSService ttsService, LLMService llmService, VoiceServer voiceServer,
                               SpeechServerState speechServerState, AudioEffectsService audioEffectsService) {
        this.audioPlayer = audioPlayer;
        this.ttsService = ttsService;
        this.llmService = llmService;
        this.voiceServer = voiceServer;
        this.speechServerState = speechServerState;
        this.audioEffectsService = audioEffectsService;
    }

    public void init() {
        logger.info("Conversation service init!");
        // With a fixed delay, the 40 ms wait starts after the previous poll returns, so a long
        // reply postpones the next check rather than stacking up runs.
        updateExecutor.scheduleWithFixedDelay(this::poll, 1, 40, TimeUnit.MILLISECONDS);
        characterStateExecutor.scheduleWithFixedDelay(this::sendCharacterState, 1, 32, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        if (processing) return;
        try {
            processing = true;
            if (!speechServerState.hasPhrases()) return;
            //Pick the newest phrase only
            PhraseDto phrase = speechServerState.popPhrase();
            while (speechServerState.hasPhrases()) phrase = speechServerState.popPhrase();
            // Draining the queue discards all but the last popped phrase. For example, with
            // phrases A, B and C queued, only C is answered.
            logger.info("total: {} pop phrase: {}", speechServerState.totalPhrases(), phrase);

            //Skip too old messages
            if (Instant.now().minusMillis(10_000).isAfter(phrase.timestamp)) {
                logger.info("Skipping too old phrase: {} : {}", phrase.timestamp, phrase);
                return;
            }
            // The check compares with a 10 s cutoff. A phrase stamped at 0 s and polled at 12 s
            // has a cutoff of 2 s, which is after 0 s, so it is skipped.
            speechServerState.setCharacterState(CharacterState.THINKING, phrase.text);
            String llmResponse = llmService.sendMessage(phrase.text, speechServerState.character().sysPrompt);
            Mono<byte[]> mono = ttsService.synthesizeWithTimer(llmResponse);
            // A phrase that arrived during the LLM and TTS calls makes this reply stale. The LLM
            // turn is rolled back so its history has no answer that was never spoken, and the next
            // poll answers the newer phrase.
            if (speechServerState.hasPhrases()) {
                llmService.rollbackLastTurn();
                speechServerState.setCharacterState(CharacterState.IDLE, "");
                return;
            }
            // block() waits on this timer thread for the synthesized WAV. The pitch comes from the
            // current character.
            byte[] block = audioEffectsService.pitchEffect(mono.block(), speechServerState.character().pitch);
            speechServerState.setCharacterState(CharacterState.TALKING, llmResponse);
            // the stop signal will cancel playback
            audioPlayer.playBlocking(block);
            // A phrase queued while audio played means the user interrupted, so the spoken turn is
            // removed from the LLM history too.
            if (speechServerState.hasPhrases()) {
                llmService.rollbackLastTurn();
            }
            speechServerState.setCharacterState(CharacterState.IDLE, "");
        } catch (Exception e) {
            logger.error("Error in recognition loop ", e);
            speechServerState.setCharacterState(CharacterState.IDLE, "");
        } finally {
            processing = false;
        }
    }

    private void sendCharacterState() {
        CharacterStateDto characterState = speechServerState.characterState();
        // Broadcasts only when isDirty is set, then clears it on the returned DTO, so an unchanged
        // state is not resent every tick.
        if (characterState.isDirty) {
            // Subtitles are shortened to 36 characters for the log only; the full text is
            // broadcast.
            logger.info("Sending character state: {} subtitles: {}", characterState.state, StringUtils.abbreviate(characterState.subtitle, 36));
            voiceServer.broadcast(characterState);
            characterState.isDirty = false;
        }
    }

    /**
     * Both timers are shut down, so no state is broadcast after the voice server stopped.
     */
    @PreDestroy
    private void stop() {
        // shutdown() lets a running poll or broadcast finish but starts no new run.
        updateExecutor.shutdown();
        characterStateExecutor.shutdown();
    }
}

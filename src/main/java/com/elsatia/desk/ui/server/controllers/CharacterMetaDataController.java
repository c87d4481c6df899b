/*
 * Handles a character chosen by a client. It updates the shared speech state, opens a new LLM
 * session with the character's system prompt and cancels any audio playback. VoiceServer calls
 * accept for each CharacterMetadata packet it receives.
 */
package com.elsatia.desk.ui.server.controllers;

import com.esotericsoftware.kryonet.Connection;
import com.elsatia.desk.ui.audio.AudioPlayerService;
import com.elsatia.desk.ui.clients.LLMService;
import com.elsatia.desk.ui.server.SpeechServerState;
import com.elsatia.deskl.common.packets.CharacterMetadata;

import org.springframework.stereotype.Component;

@Component
public class CharacterMetaDataController {


    private final SpeechServerState speechServerState;
    private final LLMService llmService;
    private final AudioPlayerService audioPlayerService;

    public CharacterMetaDataController(
            SpeechServerState speechServerState,
            LLMService llmService,
            AudioPlayerService audioPlayerService
    ) {
        this.speechServerState = speechServerState;
        this.llmService = llmService;
        this.audioPlayerService = audioPlayerService;
    }

    public void accept(Connection connection, CharacterMetadata characterMetadata) {
        // This runs first so that phrases queued for the previous character are dropped and the
        // state is reset to idle before the new session opens.
        speechServerState.updateCharacter(characterMetadata);
        llmService.newSession(characterMetadata.sysPrompt);
        audioPlayerService.cancel();
    }

}

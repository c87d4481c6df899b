/*
 * Exposes a Spring AI tool that asks the voice server to switch the active character. It
 * broadcasts a SwitchCharacterRequest carrying the model-supplied name and replies with a
 * confirmation that lists both characters.
 */
package com.elsatia.desk.ui.clients.tools;

import com.elsatia.desk.ui.server.VoiceServer;
import com.elsatia.deskl.common.packets.SwitchCharacterRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.tool.annotation.Tool;
import org.springframework.ai.tool.annotation.ToolParam;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;

@Service
public class SwitchCharacterTool {

    private static final Logger LOGGER = LoggerFactory.getLogger(SwitchCharacterTool.class);

    /**
     * Concatenated into both the tool description and every reply, so the model always sees the
     * same two names.
     */
    private static final String AVAILABLE_CHARACTERS = "BA Agidel — башкирская версия (говорит только по-башкирски), " +
            "RU Agidel — русская версия (говорит по-русски)";

    /**
     * Resolved through the provider at each call instead of being injected directly; getObject
     * fails if no VoiceServer bean exists.
     */
    private final ObjectProvider<VoiceServer> voiceServerProvider;

    public SwitchCharacterTool(ObjectProvider<VoiceServer> voiceServerProvider) {
        this.voiceServerProvider = voiceServerProvider;
    }

    /**
     * With returnDirect false, the returned text goes back to the model to phrase the answer
     * instead of straight to the user.
     */
    @Tool(description = """
            Переключение между персонажами/голосовыми ассистентами.
            Доступные персонажи:""" + AVAILABLE_CHARACTERS + """
            Примеры запросов: 'переключи на башкирскую версию', 'переключи на русскую агидель', 'смени персонажа'
            """,
            returnDirect = false)
    public String switchCharacter(@ToolParam(description = "Имя персонажа для переключения: BA Agidel или RU Agidel") String name) {
        LOGGER.info("Tool call switchCharacter: {}", name);

        // The name is not checked against the listed characters; whatever string the model passes
        // is broadcast as is.
        voiceServerProvider.getObject().broadcast(new SwitchCharacterRequest(name));
        return "Переключаю персонажа на " + name +
                ". Доступные персонажи: " + AVAILABLE_CHARACTERS;
    }

}

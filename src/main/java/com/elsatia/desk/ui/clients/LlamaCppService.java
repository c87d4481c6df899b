/*
 * Sends chat turns to a model through a Spring AI ChatClient that has four tool beans registered,
 * and keeps a rolling history of past turns in memory. sendMessage wraps the private send in a
 * timed logger. send replays the stored history ahead of each new user message, and
 * rollbackLastTurn and newSession edit that same list.
 */
package com.elsatia.desk.ui.clients;

import com.elsatia.desk.ui.clients.tools.BashkirMapTool;
import com.elsatia.desk.ui.clients.tools.BashkirSongTool;
import com.elsatia.desk.ui.clients.tools.SwitchCharacterTool;
import com.elsatia.desk.ui.clients.tools.WeatherTool;
import com.elsatia.desk.ui.utils.TimedLoggerRunner;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;
import org.springframework.stereotype.Service;

@Service
public class LlamaCppService implements LLMService {
    private static final Logger LOGGER = LoggerFactory.getLogger(LlamaCppService.class);
    private final ChatClient chatClient;
    /**
     * Holds alternating user and assistant messages, oldest first. Entries are added, trimmed and
     * rolled back in pairs, so the size stays even.
     */
    private final List<Message> conversation = new ArrayList<>();

    public LlamaCppService(ChatClient.Builder chatClientBuilder,
                           BashkirMapTool bashkirMapTool,
                           BashkirSongTool bashkirSongTool,
                           SwitchCharacterTool switchCharacterTool, WeatherTool weatherTool) {
        // The tools are registered as defaults, so every prompt built from this client lets the
        // model call them.
        this.chatClient = chatClientBuilder
                .defaultTools(bashkirMapTool, bashkirSongTool, switchCharacterTool, weatherTool)
                .build();
    }

    @Override
    public String sendMessage(String message, String systemPrompt) {
        return TimedLoggerRunner.executeMethod("LlamaCppService::sendMessage", () ->
                send(message, systemPrompt)
        );
    }

    private String send(String message, String systemPrompt) {
        LOGGER.info("send to llm: {}", message);
        var result = chatClient.prompt()
                .system(systemPrompt)
                .messages(conversation)
                .user(message)
                .call()
                .content();
        // History is extended only after the call returns, so a failed call leaves the list
        // unchanged. The new message reaches the model through user(), not through the stored
        // list.
        conversation.add(new UserMessage(message));
        conversation.add(new AssistantMessage(result));
        // Trims a whole turn at a time: after the sixth turn the list holds 12 and drops to 10,
        // which keeps the last five turns.
        while (conversation.size() > 10) {
            conversation.removeFirst();
            conversation.removeFirst();
        }
        LOGGER.info("llm answer: {}", result);
        return result;
    }

    @Override
    public void rollbackLastTurn() {
        if (conversation.size() >= 2) {
            conversation.removeLast();
            conversation.removeLast();
        }
    }

    @Override
    public void newSession(String sysPrompt) {
        // The sysPrompt argument is not stored; the system prompt travels with each sendMessage
        // call instead.
        conversation.clear();
    }
}

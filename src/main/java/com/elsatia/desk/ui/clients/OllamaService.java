/*
 * Runs a local ollama server as a child process for the lifetime of the bean, and chats with it
 * through a Spring AI ChatClient while keeping recent turns in memory. start launches the server
 * after construction, and stop shuts it down before destruction. send replays the stored history
 * ahead of each new message, while rollbackLastTurn and newSession edit that list.
 */
package com.elsatia.desk.ui.clients;

import com.elsatia.desk.ui.utils.TimedLoggerRunner;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.AssistantMessage;
import org.springframework.ai.chat.messages.Message;
import org.springframework.ai.chat.messages.UserMessage;

public class OllamaService implements LLMService {
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaService.class);
    private final ChatClient chatClient;
    /**
     * Null until start runs. stop checks for null and liveness, so it does nothing if the process
     * never started or has already exited.
     */
    private Process ollamaProcess;
    private final List<Message> conversation = new ArrayList<>();

    public OllamaService(ChatClient.Builder chatClientBuilder) {
        this.chatClient = chatClientBuilder.build();
    }

    @PostConstruct
    public void start() throws IOException {
        // Stderr is merged into stdout, which is discarded so the server never blocks on it.
        ollamaProcess = new ProcessBuilder("/usr/bin/ollama", "serve").redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        LOGGER.info("ollama started {}", ollamaProcess);
    }

    @PreDestroy
    public void stop() {
        if (ollamaProcess != null && ollamaProcess.isAlive()) {
            // destroy asks the process to end normally, and the wait gives it up to five seconds.
            // If this thread is interrupted meanwhile, the process is killed forcibly and the
            // interrupt flag is restored.
            ollamaProcess.destroy();
            try {
                ollamaProcess.waitFor(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                ollamaProcess.destroyForcibly();
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public String sendMessage(String message, String systemPrompt) {
        return TimedLoggerRunner.executeMethod("OllamaService::sendMessage", () -> send(message, systemPrompt));
    }

    private String send(String message, String systemPrompt) {
        LOGGER.info("send to llm: {}", message);
        // The history is passed before the new user message and is only extended after the call
        // returns, so a failed call stores nothing.
        var result = chatClient.prompt()
                .system(systemPrompt)
                .messages(conversation)
                .user(message)
                .call()
                .content();
        // The user message and the reply are stored as a pair.
        conversation.add(new UserMessage(message));
        conversation.add(new AssistantMessage(result));
        // Drops the oldest messages once the list passes 10, so it stays at 10, five turns.
        while (conversation.size() > 10) {
            conversation.removeFirst();
        }
        LOGGER.info("llm answer: {}", result);
        return result;
    }

    @Override
    public void rollbackLastTurn() {
        // Removes the last two stored messages, the last user/assistant pair.
        if (conversation.size() >= 2) {
            conversation.removeLast();
            conversation.removeLast();
        }
    }

    @Override
    public void newSession(String sysPrompt) {
        // sysPrompt is not kept; the system prompt travels with each sendMessage call.
        conversation.clear();
    }
}

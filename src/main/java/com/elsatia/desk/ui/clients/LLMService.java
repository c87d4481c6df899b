/*
 * Contract for a chat backend that keeps multi-turn history between calls.
 */
package com.elsatia.desk.ui.clients;

public interface LLMService {
    String sendMessage(String message, String systemPrompt);

    void rollbackLastTurn();

    void newSession(String sysPrompt);
}

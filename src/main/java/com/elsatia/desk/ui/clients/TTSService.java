package com.elsatia.desk.ui.clients;

import com.elsatia.desk.ui.server.SpeechServerState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

/**
 * Asks the TTS server for a WAV of the text, spoken in the current character's voice.
 */
@Service
public class TTSService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TTSService.class);
    private final WebClient webClient;
    private final SpeechServerState speechServerState;

    public TTSService(WebClient.Builder webClientBuilder, SpeechServerState speechServerState,
                      @Value("${tts.url}") String ttsUrl) {
        this.webClient = webClientBuilder.baseUrl(ttsUrl).build();
        this.speechServerState = speechServerState;
    }

    /**
     * The request is sent at once; the returned Mono gives its result when it is there, and the
     * time it took is logged as TimedLoggerRunner logs.
     */
    public Mono<byte[]> synthesizeWithTimer(String text) {
        // elapsed() counts from subscription, which toFuture() below makes at once, so the logged
        // time covers the whole request.
        var request = webClient.get()
                .uri(uriBuilder -> uriBuilder
                        .queryParam("text", text)
                        .queryParam("speaker", speechServerState.character().voiceSpeaker)
                        .build())
                .retrieve()
                .bodyToMono(byte[].class)
                .elapsed()
                .doOnNext(it -> LOGGER.info("RUN {} TOOK {} ms", "TTSService::synthesizeWithTimer", it.getT1()))
                .map(it -> it.getT2());
        // toFuture() subscribes now, so the request is sent even if nobody subscribes to the
        // result. Later subscribers get the same bytes without a second request.
        return Mono.fromFuture(request.toFuture());
    }
}

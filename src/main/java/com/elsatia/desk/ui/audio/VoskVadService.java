/*
 * Listens to the microphone continuously and recognizes speech with Vosk. After construction,
 * start() loads the model, builds a 16 kHz recognizer with word output and hands the read loop to
 * one background thread. Final results are queued as phrases in SpeechServerState for
 * ConversationService to answer. Partial results drive interruptions: an appeal word, or any
 * speech within the cooldown after one, sets LISTENING and cancels playback, and a stop word
 * cancels playback and returns to IDLE. stop() ends the loop.
 */
package com.elsatia.desk.ui.audio;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elsatia.desk.ui.server.SpeechServerState;
import com.elsatia.deskl.common.Cooldown;
import com.elsatia.deskl.common.packets.CharacterState;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.vosk.LibVosk;
import org.vosk.LogLevel;
import org.vosk.Model;
import org.vosk.Recognizer;

@Service
public class VoskVadService {

    private static final Logger log = LoggerFactory.getLogger(VoskVadService.class);
    /**
     * Set once in start() and afterwards used only by the listener thread.
     */
    private Model model;
    private Recognizer recognizer;
    /**
     * The rate of the recognizer and of the capture line opened in init().
     */
    private static final int SAMPLE_RATE = 16000;
    public final ObjectMapper objectMapper;
    /**
     * Volatile so stop(), called on another thread, ends the read loop.
     */
    private volatile boolean isListening = true;
    private AudioFormat audioFormat;
    private final ExecutorService listener = Executors.newSingleThreadExecutor();
    private final SpeechServerState speechServerState;
    private final AudioPlayer audioPlayer;
    private final String customModelPath;
    /**
     * Reset when an appeal word is heard and checked with update() on every non-blank partial
     * result.
     */
    private final Cooldown ignoreAppealRequirement = new Cooldown(6);
    /**
     * Matched with String.contains against the partial text, so a word inside a longer phrase also
     * matches, and matching is case-sensitive.
     */
    private Set<String> appeals = Set.of("агидель", "а гибель","a деталь");
    private Set<String> stopWords = Set.of("стой", "хватит", "молчи", "стоп");

    /**
     * Unknown JSON fields in recognizer output are ignored rather than failing parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record RecognitionResult(
            @JsonProperty("result") List<WordResult> result,
            @JsonProperty("text") String text
    ) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    private record PartialResult(
            @JsonProperty("partial") String partial
    ) {}

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record WordResult(
            double conf,
            double end,
            double start,
            String word
    )  {}

    /**
     * Receives the same paplay player that ConversationService plays through, so cancel() here
     * stops its playback.
     */
    public VoskVadService(ObjectMapper objectMapper, SpeechServerState speechServerState, @Qualifier("paplay") AudioPlayer audioPlayer,
                          @Value("${voice.vosk-model-path:}") String customModelPath) {
        this.objectMapper = objectMapper;
        this.speechServerState = speechServerState;
        this.audioPlayer = audioPlayer;
        this.customModelPath = customModelPath;
    }

    @PostConstruct
    private void start() {
        try {
            LibVosk.setLogLevel(LogLevel.WARNINGS);
            String path = resolveModelPath();
            log.info("Loading Vosk model from: {}", path);
            model = new Model(path);
            recognizer = new Recognizer(model, SAMPLE_RATE);
            // Makes final results carry per-word entries, which fill RecognitionResult.result.
            recognizer.setWords(true);
        } catch (Exception e) {
            log.error("Failed to initialize Vosk model: ", e);
            System.exit(1);
        } finally {
            listener.execute(this::startListener);
        }
    }

    /**
     * Ends the listening loop, which then closes the microphone line, and its thread.
     */
    @PreDestroy
    private void stop() {
        isListening = false;
        listener.shutdown();
    }

    private String resolveModelPath() {
        // A relative custom path is resolved against the working directory. For example, models/x
        // with user.dir set to /opt/app becomes /opt/app/models/x. A path that does not exist
        // falls back to the bundled model.
        if (Strings.isNotBlank(customModelPath)) {
            Path p = Paths.get(customModelPath);
            if (!p.isAbsolute()) {
                p = Paths.get(System.getProperty("user.dir"), customModelPath);
            }
            Path resolved = p.toAbsolutePath().normalize();
            if (resolved.toFile().exists()) {
                return resolved.toString();
            }
            log.warn("Custom Vosk model path does not exist: {}, falling back to bundled model", resolved);
        }
        try {
            // The bundled model must be reachable as a filesystem path. Any failure is rethrown,
            // and start() turns it into an exit.
            return Paths.get(getClass().getResource("/models/vosk-model-small-ru-0.22").toURI()).toAbsolutePath().toString();
        } catch (Exception e) {
            throw new RuntimeException("Failed to resolve classpath model path", e);
        }
    }

    private void startListener() {
        // try-with-resources closes the microphone line once the loop ends or throws.
        try (TargetDataLine line = init()) {
            line.start();
            // 8192 bytes hold 4096 16-bit samples, about 256 ms of audio at 16 kHz.
            byte[] buffer = new byte[8192];
            log.info("Mic and Vosk recognizer initiated");

            while (isListening) {
                int bytesRead = line.read(buffer, 0, buffer.length);
                // While suppressed, audio is still read from the line but dropped, so it never
                // reaches the recognizer.
                if (speechServerState.isSuppress() || bytesRead <= 0) continue;

                // acceptWaveForm returns true when an utterance is complete. Only then is the
                // final text queued; otherwise the partial text is inspected.
                if (recognizer.acceptWaveForm(buffer, bytesRead)) {
                    RecognitionResult result = objectMapper.readValue(recognizer.getResult(), RecognitionResult.class);
                    speechServerState.addPhrase(result.text);
                } else {
                    PartialResult partialResult = objectMapper.readValue(recognizer.getPartialResult(), PartialResult.class);
                    var partial = partialResult.partial;
                    if (Strings.isBlank(partial)) continue;
                    log.info("partial result: {}, appeal {}", partial, speechServerState.character().appeal);

                    // Inside the cooldown window any partial speech interrupts playback without
                    // needing an appeal word; a stop word then still ends in idle below.
                    if (!ignoreAppealRequirement.update()) {
                        speechServerState.setCharacterState(CharacterState.LISTENING, partial);
                        audioPlayer.cancel();
                    } else if (appeals.stream().anyMatch(partial::contains)) {
                        ignoreAppealRequirement.reset();
                        speechServerState.setCharacterState(CharacterState.LISTENING, partial);
                        audioPlayer.cancel();
                    }

                    //Check if we need to stop
                    if (stopWords.stream().anyMatch(partial::contains)) {
                        audioPlayer.cancel();
                        speechServerState.setCharacterState(CharacterState.IDLE, "");
                    }
                }
            }

            // Flushes the recognizer when listening ends; the result is only logged, not queued.
            String finalResult = recognizer.getFinalResult();
            log.info("Final result on close {}", finalResult);
        } catch (Exception e) {
            log.error("Error in recognition loop", e);
        }
    }

    private void onPartialResult() {

    }

    private TargetDataLine init() throws LineUnavailableException {
        float sampleRate = SAMPLE_RATE;
        int sampleSizeInBits = 16;
        int channels = 1;
        boolean signed = true;
        boolean bigEndian = false;
        // The format must match the recognizer: 16 kHz, 16-bit signed, mono, little-endian.
        audioFormat = new AudioFormat(sampleRate, sampleSizeInBits, channels, signed, bigEndian);

        DataLine.Info dataLineInfo = new DataLine.Info(TargetDataLine.class, audioFormat);
        TargetDataLine line = (TargetDataLine) AudioSystem.getLine(dataLineInfo);
        line.open(audioFormat);
        return line;
    }

}

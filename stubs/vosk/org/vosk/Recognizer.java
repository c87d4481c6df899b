// Stand-in for Vosk's Java binding (org.vosk). It finds utterances by the loudness of the 16-bit
// mono little-endian PCM it is given: speech is louder than SPEECH_LEVEL, and an utterance ends
// after half a second of quiet. It cannot turn sound into words, so the words of each utterance
// are the next unread line of transcript.txt in the model folder (stubs/say writes them there).
// Lines left unread by audio that never reached it (listening off) are skipped: it takes the last.
package org.vosk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

public class Recognizer {

    /** Root mean square of a speech chunk, in 16-bit sample units. */
    private static final double SPEECH_LEVEL = 500;
    private static final double QUIET_SECONDS_TO_END = 0.5;

    private final ObjectMapper json = new ObjectMapper();
    private final Model model;
    private final float sampleRate;
    private int linesRead;
    private boolean speaking;
    private String utterance = "";
    private long quietSamples;
    private String result = "";

    public Recognizer(Model model, float sampleRate) {
        this.model = model;
        this.sampleRate = sampleRate;
    }

    /** The stand-in has no word timings to give, so results hold the text alone. */
    public void setWords(boolean words) {
    }

    /**
     * Returns true when this audio ends an utterance; getResult() then gives its text.
     */
    public boolean acceptWaveForm(byte[] data, int len) {
        int samples = len / 2;
        double sum = 0;
        for (int i = 0; i + 1 < len; i += 2) {
            int sample = (short) ((data[i] & 0xff) | (data[i + 1] << 8));
            sum += (double) sample * sample;
        }
        boolean loud = samples > 0 && Math.sqrt(sum / samples) >= SPEECH_LEVEL;
        if (loud) {
            if (!speaking) {
                speaking = true;
                utterance = null;
            }
            quietSamples = 0;
        } else if (speaking) {
            quietSamples += samples;
            if (quietSamples >= QUIET_SECONDS_TO_END * sampleRate) {
                endUtterance();
                return true;
            }
        }
        // The line may be written a little after the sound starts, so it is looked for until found.
        if (speaking && utterance == null) utterance = nextLine();
        return false;
    }

    public String getResult() {
        String text = json.createObjectNode().put("text", result).toString();
        result = "";
        return text;
    }

    public String getPartialResult() {
        // The whole line shows as the partial at once, while Vosk's partial result grows word by
        // word.
        return json.createObjectNode().put("partial", speaking && utterance != null ? utterance : "").toString();
    }

    /** Ends the utterance under way, if any, and returns its result. */
    public String getFinalResult() {
        if (speaking) endUtterance();
        return getResult();
    }

    private void endUtterance() {
        speaking = false;
        result = utterance != null ? utterance : "";
    }

    private String nextLine() {
        try {
            if (!Files.exists(model.transcript)) return null;
            List<String> lines = Files.readAllLines(model.transcript);
            if (lines.size() <= linesRead) return null;
            linesRead = lines.size();
            return lines.getLast().strip();
        } catch (IOException e) {
            return null;
        }
    }
}

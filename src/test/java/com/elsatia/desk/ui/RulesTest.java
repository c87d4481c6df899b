/*
 * Unit tests built without a Spring context. Objects are made by hand, and private members such as
 * SpeechServerState's phrases queue, ConversationService.poll and WeatherTool.refreshWeather are
 * reached through ReflectionTestUtils. The niri test still starts a process at $NIRI_SOCKET.
 */
package com.elsatia.desk.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.desk.ui.audio.AudioEffectsService;
import com.elsatia.desk.ui.clients.NiriClient;
import com.elsatia.desk.ui.clients.tools.WeatherTool;
import com.elsatia.desk.ui.server.SpeechServerState;
import com.elsatia.deskl.common.Cooldown;
import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.PhraseDto;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.Queue;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The rules the jobs rest on that need no Spring context.
 */
class RulesTest {

    /**
     * Period of 1 s. update is true before any reset, false right after reset, and true after 1.1
     * s, since the elapsed time then passes the 1 000 000 000 ns period.
     */
    @Test
    void cooldownRunsOutAfterItsPeriodAndStartsAgainOnReset() throws Exception {
        var cooldown = new Cooldown(1);
        assertTrue(cooldown.update());
        cooldown.reset();
        assertFalse(cooldown.update());
        Thread.sleep(1100);
        assertTrue(cooldown.update());
    }

    /**
     * Before a character is chosen, even a phrase with the appeal is dropped. After the choice, a
     * blank phrase and one without "агидель" are dropped, and only the phrase with the appeal is
     * queued.
     */
    @Test
    void onlyPhrasesWithTheAppealToACharacterWithAVoiceAreQueued() {
        var state = new SpeechServerState();
        state.addPhrase("агидель привет");
        assertFalse(state.hasPhrases(), "no character chosen yet");

        state.updateCharacter(TestDeskClient.character("Ты Агидель"));
        state.addPhrase("  ");
        state.addPhrase("привет");
        assertFalse(state.hasPhrases());
        state.addPhrase("агидель привет");
        assertEquals("агидель привет", state.popPhrase().text);
    }

    /**
     * The phrase goes straight into the private queue, because addPhrase would stamp it with the
     * current time. Every collaborator but the state is null, so poll must drop the 11 s old
     * phrase and go IDLE without touching any of them, or it would throw a NullPointerException.
     */
    @Test
    @SuppressWarnings("unchecked")
    void conversationSkipsAPhraseOlderThanTenSeconds() {
        var state = new SpeechServerState();
        state.updateCharacter(TestDeskClient.character("Ты Агидель"));
        var old = new PhraseDto("агидель привет");
        old.timestamp = Instant.now().minusSeconds(11);
        ((Queue<PhraseDto>) ReflectionTestUtils.getField(state, "phrases")).add(old);
        var conversation = new ConversationService(null, null, null, null, state, null);

        ReflectionTestUtils.invokeMethod(conversation, "poll");

        assertFalse(state.hasPhrases());
        assertEquals(CharacterState.IDLE, state.characterState().state);
    }

    @Test
    void pitchEffectLeavesFactorOneAloneAndKeepsTheLengthOtherwise() throws Exception {
        // One second of a 440 Hz sine at 22050 Hz in 16-bit signed mono little-endian, with peak
        // 8000; 22050 frames of 2 bytes each fill pcm.
        var format = new AudioFormat(22050, 16, 1, true, false);
        byte[] pcm = new byte[22050 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 22050.0));
            // Low byte first, then high byte, matching the little-endian format.
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        var wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2),
                AudioFileFormat.Type.WAVE, wav);
        byte[] input = wav.toByteArray();
        var effects = new AudioEffectsService();

        // A factor of 1.0 must return the very same array. At 1.2 the bytes change, but the length
        // stays within 2048 frames of 22050.
        assertSame(input, effects.pitchEffect(input, 1.0f));
        byte[] shifted = effects.pitchEffect(input, 1.2f);
        var frames = AudioSystem.getAudioInputStream(new ByteArrayInputStream(shifted)).getFrameLength();
        assertTrue(Math.abs(frames - 22050) <= 2048, "frames: " + frames);
        assertFalse(Arrays.equals(input, shifted));
    }

    @Test
    void weatherLeavesOutACityWithoutDataAndKeepsTheReportWhenAFetchFails() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        var server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/v1/forecast", exchange -> {
            // Five entries where only the first has "current" data. The first city, Уфа, must show
            // -3.5°C and -7.0°C, and the empty second entry leaves Стерлитамак out of the report.
            byte[] body = """
                    [{"current":{"temperature_2m":-3.5,"relative_humidity_2m":80,"apparent_temperature":-7.0,
                    "weather_code":3,"wind_speed_10m":4.2}},{},{},{},{}]""".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        var weather = new WeatherTool("http://localhost:" + server.getAddress().getPort() + "/v1/forecast");
        try {
            ReflectionTestUtils.invokeMethod(weather, "refreshWeather");
        } finally {
            server.stop(0);
        }
        String report = weather.getWeather();
        assertTrue(report.contains("Уфа: -3.5°C (ощущается -7.0°C)"), report);
        assertFalse(report.contains("Стерлитамак"), report);

        // The server is stopped by now, so this refresh fails, and the previous report must be
        // kept unchanged.
        ReflectionTestUtils.invokeMethod(weather, "refreshWeather");
        assertEquals(report, weather.getWeather());
    }

    @Test
    void niriFocusesNothingWhenTheMapWindowIsMissing() throws Exception {
        // Neither window is "Interactive Map", so two focus calls and a 300 ms wait must leave no
        // "focused" line in niri's output.
        try (var niri = StandIn.niri("Terminal", "Browser")) {
            var niriClient = new NiriClient(new ObjectMapper());
            niriClient.focusMapWindow();
            niriClient.focusMapWindow();
            Thread.sleep(300);
            assertFalse(niri.printed().contains("focused"), niri.printed());
        }
    }
}

package com.elsatia.desk.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.elsatia.desk.ui.audio.AudioEffectsService;
import com.elsatia.desk.ui.audio.AudioPlayer;
import com.elsatia.desk.ui.clients.LLMService;
import com.elsatia.desk.ui.clients.LlamaCppService;
import com.elsatia.desk.ui.clients.NiriClient;
import com.elsatia.desk.ui.clients.OllamaService;
import com.elsatia.desk.ui.clients.TTSService;
import com.elsatia.desk.ui.clients.tools.BashkirMapTool;
import com.elsatia.desk.ui.clients.tools.BashkirSongTool;
import com.elsatia.desk.ui.server.SpeechServerState;
import com.elsatia.desk.ui.server.VoiceServer;
import com.elsatia.deskl.common.packets.CharacterIsListening;
import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.CharacterStateDto;
import com.elsatia.deskl.common.packets.MapAction;
import com.elsatia.deskl.common.packets.MapCommandDto;
import com.elsatia.deskl.common.packets.SwitchCharacterRequest;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.client.ChatClient;
import org.springframework.ai.chat.messages.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The jobs through the program's Spring context, with the stand-ins of stubs/ at its edges, and
 * the rules of the conversation, the LLM history and the tools that need the context.
 */
@SpringBootTest
@ActiveProfiles("stand-ins")
@DirtiesContext
class JobsTest {

    private static final List<StandIn> standIns = new ArrayList<>();
    /**
     * Kept apart from the list so tests can read what the niri process printed, such as its focus
     * lines.
     */
    private static StandIn niri;
    private static TestDeskClient client;

    @Autowired
    private ConversationService conversationService;
    @Autowired
    private SpeechServerState speechServerState;
    @Autowired
    private LlamaCppService llamaCppService;
    @Autowired
    private BashkirMapTool mapTool;
    @Autowired
    private BashkirSongTool songTool;
    @Autowired
    private NiriClient niriClient;
    /**
     * The "paplay" AudioPlayer bean, used only to build a ConversationService by hand.
     */
    @Autowired
    @Qualifier("paplay")
    private AudioPlayer audioPlayer;
    @Autowired
    private TTSService ttsService;
    @Autowired
    private VoiceServer voiceServer;
    @Autowired
    private AudioEffectsService audioEffectsService;
    /**
     * Used to build a second LLMService, an OllamaService, for the history test.
     */
    @Autowired
    private ChatClient.Builder chatClientBuilder;

    /**
     * The model folder is reset first. Each server call returns only once its port accepts
     * connections. niri gets two windows, and "Interactive Map", the second one, is the window the
     * focus tests expect as "focused window 2".
     */
    @BeforeAll
    static void startStandIns() throws Exception {
        StandIn.newModel();
        standIns.add(StandIn.server(8080, "llm.py"));
        standIns.add(StandIn.server(5002, "tts.py"));
        standIns.add(StandIn.server(8090, "weather.py"));
        niri = StandIn.niri("Terminal", "Interactive Map");
        standIns.add(niri);
    }

    /** As DeskUiApplication does once the context is up; then a desk client chooses a character. */
    @BeforeEach
    void startConversationAndClient() throws Exception {
        // Runs only before the first test, mirroring DeskUiApplication.main. The client then
        // chooses a character and turns listening on, and the wait ends once the server has
        // cleared suppress.
        if (client == null) {
            conversationService.init();
            client = new TestDeskClient();
            client.send(TestDeskClient.character("Ты Агидель"));
            client.send(new CharacterIsListening(true));
            StandIn.eventually(() -> !speechServerState.isSuppress());
        }
        // Drops packets left from setup or earlier tests, because await discards and consumes
        // whatever it reads.
        client.received.clear();
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        client.close();
        for (StandIn standIn : standIns) standIn.close();
    }

    /**
     * A new character choice must be answered with IDLE, replace the system prompt, and empty the
     * private conversation history that the first sendMessage filled.
     */
    @Test
    @SuppressWarnings("unchecked")
    void characterChoiceReplacesCharacterAndClearsHistory() throws Exception {
        llamaCppService.sendMessage("агидель привет", "Ты Агидель");
        client.send(TestDeskClient.character("Ты новая Агидель"));
        assertNotNull(client.await(CharacterStateDto.class, s -> s.state == CharacterState.IDLE, 10));
        // Polled rather than checked once, so the test does not depend on the history being
        // cleared before the IDLE packet arrives.
        StandIn.eventually(() -> ((List<Message>) ReflectionTestUtils.getField(llamaCppService, "conversation")).isEmpty());
        assertEquals("Ты новая Агидель", speechServerState.character().sysPrompt);
    }

    @Test
    void listeningOffDropsTheMicrophone() throws Exception {
        // Turning listening off sets suppress, and a spoken appeal must then produce no LISTENING
        // packet within 2 s.
        client.send(new CharacterIsListening(false));
        StandIn.eventually(speechServerState::isSuppress);
        try {
            StandIn.say("агидель привет");
            assertNull(client.await(CharacterStateDto.class, s -> s.state == CharacterState.LISTENING, 2));
        } finally {
            // Turns listening back on in finally, because later tests share this client and need
            // the microphone.
            client.send(new CharacterIsListening(true));
            StandIn.eventually(() -> !speechServerState.isSuppress());
        }
    }

    @Test
    void hearingAnAppealListensThenQueuesThePhrase() throws Exception {
        // Plays the phrase through the microphone and returns after playback. Each await consumes
        // packets up to its match, so LISTENING, THINKING and IDLE must arrive in that order.
        StandIn.say("агидель привет");
        assertNotNull(client.await(CharacterStateDto.class,
                s -> s.state == CharacterState.LISTENING && s.subtitle.equals("агидель привет"), 10));
        assertNotNull(client.await(CharacterStateDto.class,
                s -> s.state == CharacterState.THINKING && s.subtitle.equals("агидель привет"), 10));
        assertNotNull(client.await(CharacterStateDto.class, s -> s.state == CharacterState.IDLE, 20));
        // Within the appeal's cooldown a stop word needs no appeal and still ends in idle.
        StandIn.say("стоп");
        // IDLE was already the last state, so no packet is awaited; the state is read directly
        // after a fixed wait.
        Thread.sleep(1000);
        assertEquals(CharacterState.IDLE, speechServerState.characterState().state);
    }

    @Test
    void conversationThinksTalksAndGoesIdle() throws Exception {
        // Queues the phrase directly, bypassing the microphone. IDLE gets 20 s because speech
        // synthesis and playback come before it.
        speechServerState.addPhrase("агидель здравствуй");
        assertNotNull(client.await(CharacterStateDto.class,
                s -> s.state == CharacterState.THINKING && s.subtitle.equals("агидель здравствуй"), 10));
        assertNotNull(client.await(CharacterStateDto.class,
                s -> s.state == CharacterState.TALKING && s.subtitle.equals("агидель здравствуй"), 10));
        assertNotNull(client.await(CharacterStateDto.class, s -> s.state == CharacterState.IDLE, 20));
    }

    @Test
    void mapToolOpensThePlaceOnClientsAndFocusesTheMap() throws Exception {
        // One call must reply with the place, send clients OPEN_PLACE for the lowercase "куштау",
        // and make niri focus the map window.
        assertEquals("Открываю карту с куштау", llamaCppService.sendMessage("агидель открой куштау", "Ты Агидель"));
        assertNotNull(client.await(MapCommandDto.class,
                m -> m.action == MapAction.OPEN_PLACE && m.place.equals("куштау"), 5));
        StandIn.eventually(() -> niri.printed().contains("focused window 2 'Interactive Map'"));
    }

    @Test
    void songToolRecitesTheSong() {
        assertTrue(llamaCppService.sendMessage("агидель спой урал", "Ты Агидель").startsWith("Урал\n\nУрал тауҙары бейек"));
    }

    /**
     * The request sent to clients carries "версию", the same word that ends the reply text.
     */
    @Test
    void switchCharacterToolAsksTheClients() throws Exception {
        String reply = llamaCppService.sendMessage("агидель переключи на башкирскую версию", "Ты Агидель");
        assertTrue(reply.startsWith("Переключаю персонажа на версию."));
        assertNotNull(client.await(SwitchCharacterRequest.class, r -> r.name.equals("версию"), 5));
    }

    @Test
    void weatherToolReportsTheFiveCities() {
        String reply = llamaCppService.sendMessage("агидель какая погода", "Ты Агидель");
        for (String city : List.of("Уфа: ", "Стерлитамак: ", "Салават: ", "Нефтекамск: ", "Октябрьский: ")) {
            assertTrue(reply.contains(city), city);
        }
    }

    @Test
    void mapWindowIsFocused() {
        // split with limit -1 keeps trailing empty strings, so the length is the match count plus
        // one even when the output ends with a match. For example, "x focused window 2" gives ["x
        // ", ""], length 2.
        int before = niri.printed().split("focused window 2", -1).length;
        niriClient.focusMapWindow();
        StandIn.eventually(() -> niri.printed().split("focused window 2", -1).length > before);
    }

    /**
     * A spied LLM queues a newer phrase just after producing its real answer, so the newer phrase
     * arrives while the first one is still being answered. One poll must then roll back that turn,
     * go IDLE, and leave the newer phrase queued.
     */
    @Test
    void conversationDropsTheAnswerWhenANewerPhraseArrives() {
        var state = new SpeechServerState();
        state.updateCharacter(TestDeskClient.character("Ты Агидель"));
        var llm = spy(llamaCppService);
        doAnswer(call -> {
            Object reply = call.callRealMethod();
            state.addPhrase("агидель новее");
            return reply;
        }).when(llm).sendMessage(anyString(), anyString());
        var conversation = new ConversationService(audioPlayer, ttsService, llm, voiceServer, state, audioEffectsService);
        state.addPhrase("агидель первая");

        ReflectionTestUtils.invokeMethod(conversation, "poll");

        verify(llm).rollbackLastTurn();
        assertEquals(CharacterState.IDLE, state.characterState().state);
        assertEquals("агидель новее", state.popPhrase().text);
    }

    @Test
    @SuppressWarnings("unchecked")
    void llmKeepsFiveTurnsAndRollsOneBack() {
        // Empties the shared llamaCppService history that earlier tests filled. The OllamaService
        // below is created fresh.
        llamaCppService.newSession("");
        for (LLMService llm : List.of(llamaCppService, new OllamaService(chatClientBuilder))) {
            for (int i = 1; i <= 6; i++) llm.sendMessage("агидель слово " + i, "Ты Агидель");
            var history = (List<Message>) ReflectionTestUtils.getField(llm, "conversation");
            // Six turns leave 10 messages, so five turns of two messages each remain and turn 1 is
            // gone, which is why the first message is from turn 2. One rollback takes off a turn,
            // so 10 becomes 8, and the newest text left is from turn 5.
            assertEquals(10, history.size());
            assertEquals("агидель слово 2", history.getFirst().getText());
            llm.rollbackLastTurn();
            assertEquals(8, history.size());
            assertEquals("агидель слово 5", history.getLast().getText());
        }
    }

    /**
     * searchSong tries titles in any case first ("урал" finds "Урал"), then lyrics ("тростник"
     * finds Ҡурай), and otherwise returns the not-found text. reciteSong accepts the full title in
     * any case but not a prefix, and on a miss it lists the four songs.
     */
    @Test
    void songSearchTriesTitlesThenLyricsAndReciteNeedsTheExactTitle() {
        assertEquals("Урал", songTool.searchSong("урал"));
        assertTrue(songTool.searchSong("тростник").startsWith("Ҡурай: "));
        assertEquals("Ничего не найдено по запросу: море", songTool.searchSong("море"));
        assertTrue(songTool.reciteSong("УРАЛ").startsWith("Урал\n\n"));
        assertEquals("Песня не найдена: Ура. Доступные песни: Урал, Ҡурай, Сыбай ҡашҡа, Буранбай",
                songTool.reciteSong("Ура"));
    }

    /**
     * searchPlaces returns every place and also sends OPEN_MAP. openMap("") sends OPEN_PLACE with
     * place "map". An unknown place is echoed in lowercase, followed by the same list that
     * searchPlaces gave.
     */
    @Test
    void placeToolsOpenTheMapOrListThePlaces() throws Exception {
        String all = mapTool.searchPlaces("что посетить");
        assertTrue(all.contains("название: Куштау") && all.contains("название: Водопад Гадельгарей"));
        assertNotNull(client.await(MapCommandDto.class, m -> m.action == MapAction.OPEN_MAP, 5));
        mapTool.openMap("");
        assertNotNull(client.await(MapCommandDto.class, m -> m.action == MapAction.OPEN_PLACE && m.place.equals("map"), 5));
        assertEquals("Место не найдено: байкал. Доступные места: " + all, mapTool.openPlace("Байкал"));
    }
}

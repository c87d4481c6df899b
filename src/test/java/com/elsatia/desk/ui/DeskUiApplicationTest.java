package com.elsatia.desk.ui;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.deskl.common.packets.CharacterState;
import com.elsatia.deskl.common.packets.CharacterStateDto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The program started as a user starts it, in its own JVM, and stopped again.
 */
class DeskUiApplicationTest {

    @Test
    void startsEveryPartThenStopsTheJvm() throws Exception {
        StandIn.newModel();
        Path log = Path.of("target/program.log");
        // Uses the same java executable and classpath as the test JVM, so the program is started
        // from the test's own classes and resources.
        var command = List.of(ProcessHandle.current().info().command().orElseThrow(), "-cp",
                System.getProperty("java.class.path"), DeskUiApplication.class.getName(),
                "--spring.profiles.active=stand-ins");
        // The weather server on port 8090 is up before the program starts, because the startup log
        // is expected to hold a line for Уфа.
        try (var weather = StandIn.server(8090, "weather.py")) {
            Process program = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            try {
                // Startup counts as done once the init line is logged. Until the log file can be
                // read, read gives an empty string and the wait goes on.
                StandIn.eventually(() -> read(log).contains("Conversation service init!"));
                String started = read(log);
                assertTrue(started.contains("Voice server started on TCP 4000 / UDP 4001"));
                assertTrue(started.contains("название: Куштау"));
                assertTrue(started.contains("Уфа: "));
                assertTrue(started.contains("Mic and Vosk recognizer initiated"));

                // the state broadcaster runs: a character choice comes back as IDLE
                try (var client = new TestDeskClient()) {
                    client.send(TestDeskClient.character("Ты Агидель"));
                    assertNotNull(client.await(CharacterStateDto.class, s -> s.state == CharacterState.IDLE, 10));
                }
            } finally {
                program.destroy();
                // Fails if the JVM is still running 20 s after destroy.
                assertTrue(program.waitFor(20, TimeUnit.SECONDS), "the JVM did not end");
            }
        }
    }

    /**
     * Turns any read failure, such as a log file that does not exist yet, into an empty string, so
     * callers poll again instead of throwing.
     */
    private static String read(Path log) {
        try {
            return Files.readString(log);
        } catch (Exception e) {
            return "";
        }
    }
}

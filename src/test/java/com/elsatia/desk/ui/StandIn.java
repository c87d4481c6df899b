package com.elsatia.desk.ui;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * One stand-in of stubs/ run for a test, with what it printed.
 */
final class StandIn implements AutoCloseable {

    /** The model folder of the stand-ins profile, application-stand-ins.properties. */
    static final Path MODEL = Path.of("target/test-model");

    private final Process process;
    /**
     * A StringBuffer, because the reader thread appends while the test thread reads.
     */
    private final StringBuffer printed = new StringBuffer();

    private StandIn(String... command) throws IOException {
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Draining the output keeps the process from blocking on a full pipe.
        Thread.ofVirtual().start(() -> process.inputReader().lines().forEach(line -> printed.append(line).append('\n')));
    }

    /** Starts a Python server of stubs/ and waits until its port takes connections. */
    static StandIn server(int port, String script) throws IOException {
        // -u makes Python print at once, so printed() sees lines without delay.
        var standIn = new StandIn("python3", "-u", "stubs/" + script, String.valueOf(port));
        eventually(() -> {
            // The server counts as ready once a connection succeeds.
            try (var ignored = new Socket("localhost", port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        return standIn;
    }

    /** Starts the niri stand-in at $NIRI_SOCKET with the given windows. */
    static StandIn niri(String... windows) throws IOException {
        Path socket = Path.of(System.getenv("NIRI_SOCKET"));
        Files.deleteIfExists(socket);
        var command = new ArrayList<>(List.of("python3", "-u", "stubs/niri.py"));
        command.addAll(List.of(windows));
        var standIn = new StandIn(command.toArray(String[]::new));
        eventually(() -> Files.exists(socket));
        return standIn;
    }

    /** A fresh Vosk stand-in model folder: an empty transcript. */
    static void newModel() throws IOException {
        Files.createDirectories(MODEL);
        Files.writeString(MODEL.resolve("transcript.txt"), "");
    }

    /** Speaks into the microphone with stubs/say and returns when the sound has played. */
    static void say(String text) throws Exception {
        var say = new ProcessBuilder("stubs/say", text).inheritIO();
        // Points stubs/say at the same model folder the program reads.
        say.environment().put("MODEL_DIR", MODEL.toString());
        if (say.start().waitFor() != 0) throw new IllegalStateException("stubs/say failed");
    }

    String printed() {
        return printed.toString();
    }

    /** Waits up to 20 s for the condition. */
    static void eventually(BooleanSupplier condition) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) throw new AssertionError("condition not met in 20 s");
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupted wait fails the test instead of being swallowed.
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits at most 5 s and never forces a kill.
        process.waitFor(5, TimeUnit.SECONDS);
    }
}

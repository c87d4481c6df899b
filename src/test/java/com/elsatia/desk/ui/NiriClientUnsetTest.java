/*
 * Checks that NiriClient.focusMapWindow, with NIRI_SOCKET absent, prints its skip message to
 * standard output, which OutputCaptureExtension captures.
 */
package com.elsatia.desk.ui;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elsatia.desk.ui.clients.NiriClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/**
 * Runs in a JVM without NIRI_SOCKET (the pom's niri-socket-unset execution).
 */
@ExtendWith(OutputCaptureExtension.class)
class NiriClientUnsetTest {

    @Test
    void withoutTheSocketTheFocusIsSkipped(CapturedOutput output) {
        // Fails at once if NIRI_SOCKET is set, since the skip path would then not be taken.
        assertNull(System.getenv("NIRI_SOCKET"));
        new NiriClient(new ObjectMapper()).focusMapWindow();
        assertTrue(output.getOut().contains("NIRI_SOCKET not set, skipping Niri IPC"));
    }
}

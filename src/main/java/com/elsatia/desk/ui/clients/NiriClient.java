/*
 * Talks to the Niri compositor over its Unix-socket IPC to bring the window titled "Interactive
 * Map" to the front. focusMapWindow looks up the window id once and caches it, then sends a focus
 * action. Both steps go through sendRaw, which writes one JSON request and reads the whole JSON
 * reply. Failures are logged and turned into null results, so callers of focusMapWindow never see
 * an exception.
 */
package com.elsatia.desk.ui.clients;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class NiriClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(NiriClient.class);
    private static final String MAP_WINDOW_TITLE = "Interactive Map";
    private static final String SOCKET_ENV = "NIRI_SOCKET";
    private static final int BUFFER_SIZE = 65536;

    private final ObjectMapper objectMapper;
    /**
     * Cached id of the map window. It stays null until a lookup succeeds, so a missing window is
     * searched for again on the next call.
     */
    private Long mapWindowId;

    public NiriClient(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public void focusMapWindow() {
        try {
            if (mapWindowId == null) {
                mapWindowId = resolveWindowId(MAP_WINDOW_TITLE);
            }
            if (mapWindowId != null) {
                focusWindow(mapWindowId);
            }
        } catch (Exception e) {
            LOGGER.error("Failed to focus map window", e);
        }
    }

    private Long resolveWindowId(String title) {
        try {
            // The request body is {"Windows": null}. The reply is expected as {"Ok": [...]}, with
            // one object per window that carries its title and id.
            ObjectNode request = objectMapper.createObjectNode().putNull("Windows");
            JsonNode response = sendRaw(request);
            if (response == null) return null;

            JsonNode ok = response.get("Ok");
            if (ok == null || !ok.isArray()) {
                LOGGER.warn("Unexpected Niri response: {}", response);
                return null;
            }

            // Picks the first window whose title matches exactly, case-sensitive.
            for (JsonNode window : ok) {
                JsonNode t = window.get("title");
                if (t != null && title.equals(t.asText())) {
                    JsonNode id = window.get("id");
                    if (id != null) {
                        LOGGER.info("Resolved window '{}' id={}", title, id.asLong());
                        return id.asLong();
                    }
                }
            }

            LOGGER.warn("Window '{}' not found in Niri", title);
            return null;
        } catch (Exception e) {
            LOGGER.error("Failed to resolve window id", e);
            return null;
        }
    }

    /**
     * Sends {"Action": {"FocusWindow": {"id": windowId}}}; the reply is ignored.
     */
    private void focusWindow(long windowId) {
        ObjectNode request = objectMapper.createObjectNode();
        ObjectNode actionObj = request.putObject("Action");
        ObjectNode params = actionObj.putObject("FocusWindow");
        params.put("id", windowId);
        sendRaw(request);
    }

    private JsonNode sendRaw(ObjectNode request) {
        // The socket path is read from the environment on every request. If it is unset or blank,
        // no connection is attempted and null is returned.
        String sockPath = System.getenv(SOCKET_ENV);
        if (sockPath == null || sockPath.isBlank()) {
            LOGGER.warn("{} not set, skipping Niri IPC", SOCKET_ENV);
            return null;
        }

        try {
            var address = UnixDomainSocketAddress.of(Path.of(sockPath));
            try (var channel = SocketChannel.open(StandardProtocolFamily.UNIX)) {
                channel.connect(address);

                byte[] reqBytes = (objectMapper.writeValueAsString(request) + "\n")
                        .getBytes(StandardCharsets.UTF_8);
                channel.write(ByteBuffer.wrap(reqBytes));
                // Closing the write side marks the end of the request. The read loop below then
                // runs until the server closes its side and read returns -1.
                channel.shutdownOutput();

                var buf = ByteBuffer.allocate(BUFFER_SIZE);
                var sb = new StringBuilder();
                while (channel.read(buf) > 0) {
                    // The one 64 KiB buffer is reused: flip exposes the bytes just read for
                    // decoding, and clear readies it for the next read.
                    buf.flip();
                    sb.append(StandardCharsets.UTF_8.decode(buf));
                    buf.clear();
                }

                String responseStr = sb.toString().trim();
                if (responseStr.isEmpty()) return null;
                return objectMapper.readTree(responseStr);
            }
        } catch (IOException e) {
            LOGGER.error("Niri IPC request failed: {}", request, e);
            return null;
        }
    }
}

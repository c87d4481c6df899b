/*
 * Runs a KryoNet server that registers the shared packet classes and routes incoming packets by
 * type. Character metadata goes to CharacterMetaDataController, and listening reports go to the
 * speech state's suppress flag. It also tracks connected clients so broadcast can reach them.
 * Spring calls init after construction and stop on shutdown. If startup throws an IOException, the
 * error is logged and the bean still exists without a working server.
 */
package com.elsatia.desk.ui.server;

import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;
import com.esotericsoftware.kryonet.Server;
import com.elsatia.desk.ui.server.controllers.CharacterMetaDataController;
import com.elsatia.deskl.common.RegisterPackets;
import com.elsatia.deskl.common.packets.CharacterIsListening;
import com.elsatia.deskl.common.packets.CharacterMetadata;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class VoiceServer {

    private final static Logger LOGGER = LoggerFactory.getLogger(VoiceServer.class);

    private final Server server = new Server();
    /**
     * Copy-on-write, so broadcast can iterate safely while connection callbacks add and remove
     * entries on the server's own thread.
     */
    private final List<Connection> clients = new CopyOnWriteArrayList<>();

    private final CharacterMetaDataController characterMetaDataController;
    private final SpeechServerState speechServerState;

    public VoiceServer(CharacterMetaDataController characterMetaDataController, SpeechServerState speechServerState) {
        this.characterMetaDataController = characterMetaDataController;
        this.speechServerState = speechServerState;
    }

    @PostConstruct
    public void init() {
        try {
            server.start();
            // TCP on 4000 and UDP on 4001.
            server.bind(4000, 4001);
            LOGGER.info("Voice server started on TCP 4000 / UDP 4001");
            // Kryo needs the same classes registered on client and server for packets to serialize
            // the same way.
            RegisterPackets.register(server.getKryo());

            var listener = new Listener.TypeListener();

            listener.addTypeHandler(
                    CharacterMetadata.class, characterMetaDataController::accept
            );

            listener.addTypeHandler(
                    CharacterIsListening.class, (c, it) -> speechServerState.setSuppress(!it.state)
            );

            server.addListener(listener);

            server.addListener(new Listener.ConnectionListener() {
                @Override
                public void connected(Connection connection) {
                    LOGGER.info("Client connected: {}", connection.getID());
                    clients.add(connection);
                }

                @Override
                public void disconnected(Connection connection) {
                    LOGGER.info("Client disconnected: {}", connection.getID());
                    clients.remove(connection);
                }
            });
        } catch (IOException e) {
            LOGGER.error("Failed to start voice server", e);
        }
    }

    public void broadcast(Object o) {
        // Sends over TCP to each connection currently in the list; with no clients, nothing is
        // sent.
        clients.forEach(c -> c.sendTCP(o));
    }

    @PreDestroy
    public void stop() {
        LOGGER.info("Stopping voice server...");
        server.stop();
    }

}

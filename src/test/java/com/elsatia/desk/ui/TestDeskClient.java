/*
 * A TestDeskClient connects over TCP to localhost:4000 in its constructor and queues every object
 * it receives. Tests send packets with send and pick out the ones they expect with await, which
 * consumes what it reads.
 */
package com.elsatia.desk.ui;

import com.elsatia.deskl.common.RegisterPackets;
import com.elsatia.deskl.common.packets.CharacterMetadata;
import com.esotericsoftware.kryonet.Client;
import com.esotericsoftware.kryonet.Connection;
import com.esotericsoftware.kryonet.Listener;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * A desk client connected to the voice server on localhost:4000, keeping what it receives.
 */
final class TestDeskClient implements AutoCloseable {

    /**
     * Filled by the connection's listener thread and read by the test thread, which a
     * LinkedBlockingQueue allows.
     */
    final BlockingQueue<Object> received = new LinkedBlockingQueue<>();
    private final Client client = new Client();

    TestDeskClient() throws IOException {
        // Uses the same registration order as the server so class ids match, and is done before
        // connect so the first packet decodes.
        RegisterPackets.register(client.getKryo());
        client.addListener(new Listener() {
            @Override
            public void received(Connection connection, Object object) {
                received.add(object);
            }
        });
        client.start();
        client.connect(5000, "localhost", 4000);
    }

    /**
     * The appeal "агидель" matches the phrases the tests speak. The pitch of 1.2 means replies go
     * through the pitch effect.
     */
    static CharacterMetadata character(String sysPrompt) {
        var character = new CharacterMetadata();
        character.appeal = "агидель";
        character.voiceSpeaker = "ru";
        character.pitch = 1.2f;
        character.sysPrompt = sysPrompt;
        return character;
    }

    void send(Object packet) {
        client.sendTCP(packet);
    }

    /** Skips other packets until one of the type matches, within the given seconds. */
    <T> T await(Class<T> type, Predicate<T> match, int seconds) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        // Each poll waits only for the time left. Once the time is up, poll no longer waits but
        // still returns packets already queued, so those are checked too; null comes back when the
        // queue is empty. Packets that do not match are discarded for good.
        for (Object packet; (packet = received.poll(end - System.nanoTime(), TimeUnit.NANOSECONDS)) != null; ) {
            if (type.isInstance(packet) && match.test(type.cast(packet))) return type.cast(packet);
        }
        return null;
    }

    @Override
    public void close() {
        client.stop();
    }
}

// Stand-in for the KryoNet fork the program is written against (no registry serves it): one TCP
// connection. A frame is the length of the Kryo bytes as an int, then the class and object bytes.
package com.esotericsoftware.kryonet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class Connection {

    /**
     * IDs count up across every end point in the process, unlike KryoNet, where each server
     * numbers its own connections from 1.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final EndPoint endPoint;
    private final Socket socket;
    private final DataOutputStream output;

    Connection(EndPoint endPoint, Socket socket) throws IOException {
        this.endPoint = endPoint;
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.output = new DataOutputStream(socket.getOutputStream());
        new Thread(this::read, "Connection " + id).start();
    }

    public int getID() {
        return id;
    }

    /**
     * Returns the number of bytes sent, 0 when the connection is closed or fails, which closes it.
     */
    public int sendTCP(Object object) {
        byte[] bytes = endPoint.serialize(object);
        try {
            synchronized (output) {
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
            }
            return bytes.length + Integer.BYTES;
        } catch (IOException e) {
            close();
            return 0;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    private void read() {
        endPoint.dispatch(listener -> listener.connected(this));
        try (var input = new DataInputStream(socket.getInputStream())) {
            while (true) {
                Object object = endPoint.deserialize(input.readNBytes(input.readInt()));
                endPoint.dispatch(listener -> listener.received(this, object));
            }
        } catch (IOException e) {
            // the peer or this side closed the connection
        } finally {
            close();
            endPoint.removed(this);
            endPoint.dispatch(listener -> listener.disconnected(this));
        }
    }

    @Override
    public String toString() {
        return "Connection " + id;
    }
}

// Stand-in for the KryoNet fork the program is written against (no registry serves it): a server
// that accepts TCP connections on its own thread; the UDP port is bound and held, not used.
package com.esotericsoftware.kryonet;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Server extends EndPoint {

    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private DatagramSocket udpSocket;

    /** The accepting thread starts in bind(), once there is a port to accept on. */
    public void start() {
    }

    public void bind(int tcpPort, int udpPort) throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(tcpPort));
        udpSocket = new DatagramSocket(udpPort);
        new Thread(this::accept, "Server").start();
    }

    private void accept() {
        try {
            while (true) {
                connections.add(new Connection(this, serverSocket.accept()));
            }
        } catch (IOException e) {
            // the server socket was closed by stop()
        }
    }

    @Override
    void removed(Connection connection) {
        connections.remove(connection);
    }

    /** Closes the ports and every connection; each connection reports disconnected. */
    public void stop() {
        try {
            if (serverSocket != null) serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        if (udpSocket != null) udpSocket.close();
        connections.forEach(Connection::close);
    }
}

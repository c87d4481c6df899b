// Stand-in for the KryoNet fork the program is written against (no registry serves it): a client
// with one TCP connection to a server.
package com.esotericsoftware.kryonet;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Client extends EndPoint {

    private Connection connection;

    /** Events are delivered by the connection's reader thread, which connect() starts. */
    public void start() {
    }

    public void connect(int timeout, String host, int tcpPort) throws IOException {
        var socket = new Socket();
        socket.connect(new InetSocketAddress(host, tcpPort), timeout);
        connection = new Connection(this, socket);
    }

    public int sendTCP(Object object) {
        return connection.sendTCP(object);
    }

    public void stop() {
        if (connection != null) connection.close();
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import java.net.Socket;

/**
 * Holds the java.net.Socket found inside an application's socket stream, so the socket event
 * code passes one type around instead of raw objects.
 */
public class SocketWrapper {

    private final Socket socket;

    public SocketWrapper(Socket socket) {
        if (socket == null) {
            throw new IllegalArgumentException("socket must not be null");
        }
        this.socket = socket;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The remote port the socket is connected to, 0 when it is not connected.
     */
    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    @Override
    public String toString() {
        return "SocketWrapper[" + socket + "]";
    }
}

package com.fenvetra.ee.util.httpclient;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

import java.util.concurrent.TimeUnit;

import org.apache.http.conn.HttpClientConnectionManager;

/**
 * IAgentRunnable implementation of a Connection Cleaner Task, which is responsible
 * for enforcing the usage/reaping of expired/idle connections managed
 * by a reference to the {@link HttpClientConnectionManager}.
 *
 */
public class ConnectionCleanerTask implements IAgentRunnable {

    private final HttpClientConnectionManager connectionManager;

    public ConnectionCleanerTask(HttpClientConnectionManager connectionManager) {
        this.connectionManager = connectionManager;
    }

    @Override
    public void run() {
        // Expired connections are closed first, then any connection idle longer than 120 seconds.
        // Both steps run each time the task runs.
        connectionManager.closeExpiredConnections();
        // Close connections that have been idle for more than 120 seconds
        connectionManager.closeIdleConnections(
                120L,
                TimeUnit.SECONDS);
    }
}

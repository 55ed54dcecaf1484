package com.fenvetra.ee.agent.commonservices.config;

/**
 * Told when the agent's connection to its controller changes.
 */
public interface IConnectivityEventListener {

    /**
     * Receives either DISCONNECTED or RECONNECTED, the only ConnectivityEvent values.
     */
    void notifyChannelListener(ConnectivityEvent connectivityEvent);
}

package com.fenvetra.ee.agent.commonservices.config;

/**
 * Changes of the agent's connection to its controller.
 */
public enum ConnectivityEvent {
    /** The agent lost the controller (requests failing). */
    DISCONNECTED,
    /** The agent talks to the controller again after a loss or a (re)registration. */
    RECONNECTED
}

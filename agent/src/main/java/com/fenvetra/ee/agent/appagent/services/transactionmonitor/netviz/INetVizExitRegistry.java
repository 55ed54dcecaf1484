package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.NetVizContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;

import java.util.Collection;

/**
 * Registry of known exit destinations keyed by host and port, holding the target component and the
 * local source hosts already reported for each.
 */
public interface INetVizExitRegistry {
    /**
     * Register exit call information for netviz.
     */
    void registerExit(ISocketInfoExitCall exitCall);

    /**
     * Create and return a NetVizContext object with provided socket event.
     */
    NetVizContext createNetVizContextWithSocketEvents(String destinationHost, int destinationPort, Collection<SocketEvent> socketEvents);

    /**
     * Returns true if exit call is registered, false otherwise.
     */
    boolean isExitRegistered(String destinationHost, int destinationPort);

    /**
     * Registers socket event, if it was not registered already.
     * This will help avoiding duplicate registration.
     */
    void registerSocketEvent(String destinationHost, int destinationPort, SocketEvent socketEvent);

    /**
     * Returns true if the exit is registered and the source of the SocketEvent being passed is not yet
     * registered for it, meaning registration is required. Returns false otherwise.
     */
    boolean isSocketEventRegistrationRequired(String destinationHost, int destinationPort, SocketEvent socketEvent);

    /**
     * Drops every registered exit together with its recorded sources.
     */
    void reset();
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

/**
 * Constants for socket lifecycle events, used when creating socket events.
 *
 */
public class SocketLifeCycleEvents {

    /**
     * socket successfully connected on client side.
     */
    protected static final String CONNECTED = "CONNECTED";
    /**
     * ServerSocket accepted Connection.
     */
    protected static final String ACCEPTED = "ACCEPTED";

    /**
     * Socket close() method called.
     */
    protected static final String CLOSED = "CLOSED";


}

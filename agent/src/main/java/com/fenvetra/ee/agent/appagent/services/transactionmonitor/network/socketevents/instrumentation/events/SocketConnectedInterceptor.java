/*
 * Reports a client-side connect once it has finished. The base class's method-end hook filters out
 * agent threads and targets that are null or not a Socket, and this class adds one more gate: the
 * base hook runs only when the connect call threw nothing. After that the invoked socket becomes a
 * CONNECTED event, which goes to the notifier's connected callback. Like the other lifecycle
 * interceptors, it never uses the begin hook.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.INetVizSocketEventNotifier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEvent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.SocketEventUtil;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import java.net.Socket;

/**
 * Reports socket connected
 *
 */
public class SocketConnectedInterceptor extends ASocketEventInterceptor {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketConnectedInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.SocketConnectedInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.SocketConnectedInterceptor";
    private static final String DESC = "npm.socket.SocketConnectedInterceptor";


    /**
     * Overrides the base end hook only to add the exception gate; every other check and the
     * reporting stay in the base class.
     */
    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // A connect that threw left the socket unconnected, so nothing is reported.
        if (thrownException == null) {
            super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        }
    }

    @Override
    protected Object getTarget(final Object invokedObject, final Object[] paramValues, final Object returnValue) {
        // Connect is called on the socket itself, so the invoked object is the target. The event
        // is sent after connect returns normally.
        return invokedObject;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected void report(final INetVizSocketEventNotifier notifier, final Socket socket, final String className) {
        // The event type string is the CONNECTED constant from SocketLifeCycleEvents.
        final SocketEvent socketEvent = SocketEventUtil.createFromSocket(SocketLifeCycleEvents.CONNECTED, socket, className);
        notifier.notifySocketConnected(socketEvent);
    }

    /**
     * Returns the ordinal of the matching registry enum constant.
     */
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return SocketConnectedInterceptor.NAME;
    }

    public String getDescription() {
        return DESC;
    }
}

/*
 * Reports a socket close: the base class's method-end hook filters out agent threads and targets
 * that are null or not a Socket, then this class names the invoked object as the target. It builds
 * a CLOSED event from that socket and hands it to the notifier's closed callback. Nothing here
 * looks at the thrown exception, so a close call that threw is still reported.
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
 * Reports socket closed.
 *
 */
public class SocketClosedInterceptor extends ASocketEventInterceptor {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketClosedInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.SocketClosedInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.SocketClosedInterceptor";
    private static final String DESC = "npm.socket.SocketClosedInterceptor";

    @Override
    protected Object getTarget(final Object invokedObject, final Object[] paramValues, final Object returnValue) {
        // close() runs on the socket itself, so the invoked object is the socket to report; the
        // return value plays no part.
        return invokedObject;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected void report(final INetVizSocketEventNotifier notifier, final Socket socket, final String className) {
        // The event type string is the CLOSED constant from SocketLifeCycleEvents.
        final SocketEvent socketEvent = SocketEventUtil.createFromSocket(SocketLifeCycleEvents.CLOSED, socket, className);
        notifier.notifySocketClosed(socketEvent);
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return SocketClosedInterceptor.NAME;
    }

    public String getDescription() {
        return DESC;
    }
}

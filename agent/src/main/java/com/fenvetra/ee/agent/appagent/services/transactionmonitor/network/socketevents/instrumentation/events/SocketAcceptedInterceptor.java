/*
 * Reports an accepted connection: the base class's method-end hook skips agent threads and any
 * target that is null or not a Socket, then asks this class for the target, which here is the
 * intercepted method's return value. From that socket it builds an ACCEPTED event and passes it to
 * the notifier's accepted callback.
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
 * Reports socket accepted.
 *
 */
public class SocketAcceptedInterceptor extends ASocketEventInterceptor {

    private final static IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.network.SocketAcceptedInterceptor");
    /**
     * The ID is the ordinal of the matching constant in the registry's Id enum, so it follows that
     * enum's order.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.SocketAcceptedInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.tm.SocketAcceptedInterceptor";
    private static final String DESC = "npm.socket.SocketAcceptedInterceptor";


    @Override
    protected Object getTarget(final Object invokedObject, final Object[] paramValues, final Object returnValue) {
        // The accepted socket is the return value, not the invoked object; a null return makes the
        // base class stop before reporting.
        return returnValue;
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    protected void report(final INetVizSocketEventNotifier notifier, final Socket socket, final String className) {
        // The event type comes from SocketLifeCycleEvents, whose protected constants are reachable
        // because both classes share a package.
        final SocketEvent socketEvent = SocketEventUtil.createFromSocket(SocketLifeCycleEvents.ACCEPTED, socket, className);
        notifier.notifySocketAccepted(socketEvent);
    }


    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return SocketAcceptedInterceptor.NAME;
    }

    public String getDescription() {
        return DESC;
    }
}

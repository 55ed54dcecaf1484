/*
 * Reports a write on a socket stream from the begin hook and also registers the stream object with
 * the exit notification handler. The handler is supplied through the constructor by dependency
 * injection, and the class is marked as a singleton for the injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Interceptor for SocketEventStreams..
 *
 */
@Singleton
public class SocketEventStreamWriteInterceptor extends SocketEventStreamInterceptor {

    private static final int ID = FastInterceptorClassRegistry.Id.SocketEventStreamWriteInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketEventStreamWriteInterceptor";
    private static final String DESCRIPTION = "npm.socket inputStreamWrite";


    /**
     * Set once by the constructor and used on every write that is not from an agent thread.
     */
    private final NetVizExitNotificationHandler netVizExitNotificationHandler;

    @Inject
    public SocketEventStreamWriteInterceptor(NetVizExitNotificationHandler netVizExitNotificationHandler) {
        super();
        this.netVizExitNotificationHandler = netVizExitNotificationHandler;
    }

    /**
     * Runs before the write itself; calls from agent threads are skipped.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!inAgentThread()) {
            final ISocketEventReporter reporter = resolveSocketEventReporter();
            reporter.reportWriteSocketEventFromStream(invokedObject, className);
            // Registration comes after the write event is reported and gets the same invoked
            // stream object.
            netVizExitNotificationHandler.registerSocket(invokedObject);
        }
        return null;
    }

    public int getInterceptorId() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESCRIPTION;
    }
}

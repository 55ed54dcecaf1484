/*
 * Reports a read on a socket stream from the begin hook, before the read runs, by passing the
 * invoked stream and class name to the socket event reporter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;

public class SocketEventStreamReadInterceptor extends SocketEventStreamInterceptor {


    private static final int ID = FastInterceptorClassRegistry.Id.SocketEventStreamReadInterceptor.ordinal();
    private static final String NAME = "com.fenvetra.SocketEventStreamReadInterceptor";
    private static final String DESCRIPTION = "npm.socket inputStreamRead";

    /**
     * Calls from agent threads are skipped; the null result means no state is carried to the end
     * hook, which does nothing.
     */
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        if (!inAgentThread()) {
            final ISocketEventReporter reporter = resolveSocketEventReporter();
            reporter.reportReadSocketEventFromStream(invokedObject, className);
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

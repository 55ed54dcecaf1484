/*
 * Base for the stream interceptors that report socket reads and writes. Subclasses do their work
 * in the begin hook; the end hook here does nothing. Subclasses share a way to skip agent threads
 * and to look up the socket event reporter through the transaction monitor's socket event manager.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.streams;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.ISocketEventReporter;
import com.fenvetra.ee.agent.util.thread.AgentThread;

/**
 * Abstract interceptor for SocketEventStreams, used for tracking write / read on sockets.
 *
 */
public abstract class SocketEventStreamInterceptor extends AFastTrackedMethodInterceptor {


    /**
     * Static, so every subclass and instance writes the same field; volatile makes the last write
     * visible to other threads.
     */
    private volatile static ISocketEventReporter socketEventReporter;

    /**
     * Looks up the reporter again on each call, stores it in the shared field and returns that
     * fresh value.
     */
    protected ISocketEventReporter resolveSocketEventReporter() {
        final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        socketEventReporter = txMonitor.getSocketEventManager().getReporter();
        return socketEventReporter;
    }

    /**
     * Agent threads are skipped so the agent's own socket traffic does not trigger reports.
     */
    protected boolean inAgentThread() {
       return Thread.currentThread() instanceof AgentThread;
    }

    /**
     * Reports are sent from the begin hook, so nothing is needed after the stream method ends.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        // NOP
    }
}

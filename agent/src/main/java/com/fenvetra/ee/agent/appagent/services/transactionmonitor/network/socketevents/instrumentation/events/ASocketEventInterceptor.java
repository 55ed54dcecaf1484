package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.instrumentation.events;

import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.socketevents.INetVizSocketEventNotifier;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.thread.AgentThread;

import java.net.Socket;

/**
 * Abstract base class for interceptors handling socket lifecycle methods e.g. connected, accepted, closed.
 *
 */
public abstract class ASocketEventInterceptor extends AFastTrackedMethodInterceptor {

    /**
     * Not using onMethodBeginTracked.
     */
    public final Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        // Final and empty, so subclasses cannot move work into the begin hook; the null state is
        // unused.
        return null;
    }

    /**
     * Runs after the intercepted method returns, so accepted sockets are only visible here, as the
     * return value. Each check below returns early and nothing is reported.
     */
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        final IADLogger logger = getLogger();

        // Must come first: reporting uses agent code that may itself open or close sockets, and
        // skipping agent threads stops that from recursing back in here.
        if (inAgentThread()) {
            logger.trace("called made from agentThread, returning");
            return;
        }

        final Object target = getTarget(invokedObject, paramValues, returnValue);
        if (target == null) {
            logger.trace("target is null");
            return;
        }

        // Subclasses may hand back any object, so a target that is not a java.net.Socket is
        // ignored rather than cast.
        if (!(target instanceof Socket)) {
            logger.trace("target is not a socket");
            return;
        }

        final Socket socket = (Socket) target;

        // reporting
        final TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        // The monitor and notifier are looked up on every call rather than cached, so whichever
        // manager is current at the time receives the event.
        final INetVizSocketEventNotifier notifier = txMonitor.getSocketEventManager().getNetVizNotifier();
        report(notifier, socket, className);

        // debug
        if (logger.isTraceEnabled()) {
            // Only built when trace is on, which keeps string concatenation out of the hot path.
            // paramValues prints as an array reference, not its contents.
            logger.trace("invokedObject: " + invokedObject.getClass().getName() + ", class: " + className + ", method: " + methodName);
            logger.trace("ParamValues: " + paramValues);
            logger.trace("return value: " + returnValue);
        }
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        // Must stay true: all the work is in onMethodEndTracked, and the begin hook does nothing.
        return true;
    }

    /**
     * Must stay true, or the accepted interceptor would get no returned socket and would never
     * report.
     */
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }


    // abstract methods

    /**
     * Return the target object to report on, e.g. invokedObject or returnValue.
     * @param invokedObject
     * @param paramValues
     * @param returnValue
     * @return target object
     */
    protected abstract Object getTarget(Object invokedObject, Object[] paramValues, Object returnValue);

    /**
     * instance logger for instance of this class.
     *
     * @return IADLogger
     */
    protected abstract IADLogger getLogger();

    /**
     * report for this socket.
     *
     * @param notifier INetVizSocketEventNotifier
     * @param socket Socket
     * @param className String
     */
    protected abstract void report(INetVizSocketEventNotifier notifier, Socket socket, String className);

    /**
     * Block recursion into agent
     * avoid calls from agent
     */
    protected boolean inAgentThread() {
        final boolean agentThread = Thread.currentThread() instanceof AgentThread;
        return agentThread;
    }

}

package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base of operations that keep running: the state of the running operation is one object
 * ({@link TransientAsyncOperationStateMomento}) replaced as a whole when it starts and cleared when
 * it stops, so request threads always see a complete state or none.
 */
public abstract class ATransientAsyncOperationExecutor implements ITransientOperationExecutor, ITransientAsyncOperationExecutable {

    /**
     * Shared immutable empty list. Adding to it throws, so callers must not fill it.
     */
    protected static final List<TransientEventData> EMPTY_EVENTS_TO_SEND = Collections.emptyList();

    private final TransientOperationConstants.OPERATIONS operationType;
    private final ITransientSessionOperationsHandler sessionOperationsHandler;
    private final AtomicReference<TransientAsyncOperationStateMomento> activeState =
            new AtomicReference<TransientAsyncOperationStateMomento>();
    /**
     * Subclasses can skip building debug text without asking the logger again.
     */
    protected final boolean isDebugEnabled;

    protected ATransientAsyncOperationExecutor(TransientOperationConstants.OPERATIONS operationType,
                                               ITransientSessionOperationsHandler sessionOperationsHandler, ILogger logger) {
        this.operationType = operationType;
        this.sessionOperationsHandler = sessionOperationsHandler;
        // The debug setting is read once at construction, so later log level changes are not seen
        // here.
        this.isDebugEnabled = logger != null && logger.isDebugEnabled();
    }

    public TransientOperationConstants.OPERATIONS getOperationType() {
        return operationType;
    }

    protected ITransientSessionOperationsHandler getTransientSessionOperationsHandler() {
        return sessionOperationsHandler;
    }

    protected TransientAsyncOperationStateMomento getActiveAsyncOperationState() {
        return activeState.get();
    }

    /**
     * The whole state is replaced at once. Readers get either the old object or the new one, never
     * a mix.
     */
    protected void setActiveAsyncOperationState(TransientAsyncOperationStateMomento state) {
        activeState.set(state);
    }

    protected void resetActiveAsyncOperationState() {
        activeState.set(null);
    }

    @Override
    public boolean isOperationActive() {
        // Any non-null state means running. Stopping is nothing more than clearing the reference.
        return activeState.get() != null;
    }

    /**
     * Waits for callbacks of any entry point type while running.
     */
    @Override
    public boolean isWaitingForCallback(String entryPointType) {
        // The same answer holds for every type, and it turns false as soon as the state is
        // cleared.
        return isOperationActive();
    }

    /**
     * Operations without deferred naming ignore it.
     */
    @Override
    public void handleDeferredTransientOperationCallback(Object... eventObject) {
        // deferred naming is only of interest to operations that follow named requests
    }

    @Override
    public void stopActiveOperation() {
        // Calling this when already stopped has no further effect; the reference simply stays
        // null.
        resetActiveAsyncOperationState();
    }

    /**
     * The answer of an operation: the session and operation id it belongs to and the time; the
     * caller names the operation and adds the results.
     */
    protected static TransientEventData createTransientEventResponseData(String sessionType, String sessionId, String opId) {
        return TransientResponses.create(sessionType, sessionId, opId);
    }

    /**
     * The state of a running operation: the operation the controller sent, where to hand results
     * and the live session it belongs to.
     */
    public static class TransientAsyncOperationStateMomento {

        /**
         * All fields are final, so a state never changes after it is built; it is only swapped for
         * another.
         */
        private final ITransientOperationInfo activeTransientOperationInfo;
        private final ITransientSessionOperationCallback callback;
        private final String transientLiveModeSessionId;

        public TransientAsyncOperationStateMomento(ITransientOperationInfo activeTransientOperationInfo,
                                                   ITransientSessionOperationCallback callback,
                                                   String transientLiveModeSessionId) {
            this.activeTransientOperationInfo = activeTransientOperationInfo;
            this.callback = callback;
            this.transientLiveModeSessionId = transientLiveModeSessionId;
        }

        public ITransientOperationInfo getActiveTransientOperationInfo() {
            return activeTransientOperationInfo;
        }

        public ITransientSessionOperationCallback getCallback() {
            return callback;
        }

        public String getTransientLiveModeSessionId() {
            return transientLiveModeSessionId;
        }
    }
}

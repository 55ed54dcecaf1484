package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.TransientEventData;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.Collections;
import java.util.List;

/**
 * Base of operations that run at once: they are never active afterwards and keep no results.
 */
public abstract class ATransientSyncOperationExecutor implements ITransientOperationExecutor, ITransientSynchOperationExecutable {

    private final TransientOperationConstants.OPERATIONS operationType;
    private final ITransientSessionOperationsHandler sessionOperationsHandler;
    protected final boolean isDebugEnabled;

    protected ATransientSyncOperationExecutor(TransientOperationConstants.OPERATIONS operationType,
                                              ITransientSessionOperationsHandler sessionOperationsHandler, ILogger logger) {
        this.operationType = operationType;
        this.sessionOperationsHandler = sessionOperationsHandler;
        // The debug flag is read once here, so a later change of the logger's level is not seen; a
        // null logger counts as debug off.
        this.isDebugEnabled = logger != null && logger.isDebugEnabled();
    }

    public TransientOperationConstants.OPERATIONS getOperationType() {
        return operationType;
    }

    protected ITransientSessionOperationsHandler getTransientSessionOperationsHandler() {
        return sessionOperationsHandler;
    }

    @Override
    public boolean isOperationActive() {
        // A synchronous operation is done when its call returns, so it is never active afterwards.
        return false;
    }

    @Override
    public List<TransientEventData> getEventsToSend() {
        // The result goes back as the return value of the synchronous call, so nothing is left to
        // collect.
        return Collections.emptyList();
    }

    /**
     * The answer of an operation: the session and operation id it belongs to and the time; the
     * caller names the operation and adds the results.
     */
    protected static TransientEventData createTransientEventResponseData(String sessionType, String sessionId, String opId) {
        return TransientResponses.create(sessionType, sessionId, opId);
    }
}

package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;

import java.util.List;
import java.util.Set;

/**
 * Runs the operations of one kind of live (transient) session (JMX browsing, live business
 * transactions, metric or log streaming, ...): the session is started and ended by id, operations
 * run either at once or in the background, and results gathered meanwhile are collected with
 * {@link #getEventsToSend()}.
 */
public interface ITransientSessionOperationsHandler {

    /**
     * Tells which kind of session this handler runs.
     */
    TransientOperationConstants.SESSION_TYPE getTransientOperationsSessionType();

    void startSession(String sessionId);

    void endSession(String sessionId);

    /**
     * Id of the running session, or null.
     */
    String getSessionID();

    boolean isTransientOperationsSessionActive();

    /**
     * Answers with the result of this call itself; nothing stays running afterwards.
     */
    TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo);

    /**
     * Results come later through the callback or getEventsToSend, not from this call.
     */
    void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback);

    /**
     * The set forms run several operations; the synchronous one returns all their answers
     * together.
     */
    Set<TransientEventData> executeOperationsSynchronously(Set<ITransientOperationInfo> operations);

    void executeOperationsAsynchronously(Set<ITransientOperationInfo> operations, ITransientSessionOperationCallback callback);

    /**
     * Results gathered since the last call.
     */
    List<TransientEventData> getEventsToSend();
}

package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.events.ITransientOperationInfo;

/**
 * An operation that keeps running after it started: it watches requests of the application
 * (through callbacks from interceptors) and hands its results to the callback or keeps them for
 * {@link ITransientOperationExecutor#getEventsToSend()}.
 */
public interface ITransientAsyncOperationExecutable {

    /**
     * Results come later, through the callback or getEventsToSend, not from this call.
     */
    void executeOperationAsynchronously(ITransientOperationInfo operationInfo, ITransientSessionOperationCallback callback);

    /**
     * True when the operation wants callbacks for requests of this entry point type.
     */
    boolean isWaitingForCallback(String entryPointType);

    /**
     * A request the operation watches started; returns true when the operation took it.
     */
    boolean handleTransientOperationCallback(Object... eventObject);

    /**
     * A request the operation watches was named later (deferred naming).
     */
    void handleDeferredTransientOperationCallback(Object... eventObject);

    /**
     * Ends an operation started by executeOperationAsynchronously.
     */
    void stopActiveOperation();
}

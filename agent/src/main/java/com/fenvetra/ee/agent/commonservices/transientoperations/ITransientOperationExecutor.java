package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.events.TransientEventData;

import java.util.List;

/**
 * Runs one kind of transient operation.
 */
public interface ITransientOperationExecutor {

    /**
     * True while the operation keeps gathering results (background operations).
     */
    boolean isOperationActive();

    /**
     * Results gathered since the last call.
     */
    List<TransientEventData> getEventsToSend();
}

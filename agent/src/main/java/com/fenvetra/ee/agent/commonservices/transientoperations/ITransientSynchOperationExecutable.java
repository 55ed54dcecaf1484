package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.events.ITransientOperationInfo;
import com.fenvetra.ee.events.TransientEventData;

/**
 * An operation that runs at once and answers with its result.
 */
public interface ITransientSynchOperationExecutable {

    /**
     * The result comes from this call itself, not through a callback.
     */
    TransientEventData executeOperationSynchronously(ITransientOperationInfo operationInfo);
}

package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants.SESSION_TYPE;
import com.fenvetra.ee.events.TransientEventData;

import java.util.Set;

/**
 * Takes the results of operations that ran in the background, to send them to the controller.
 */
public interface ITransientSessionOperationCallback {

    /**
     * Results come with the session type they belong to, as a set with no order.
     */
    void addOperationResults(SESSION_TYPE sessionType, Set<TransientEventData> eventsToSend);
}

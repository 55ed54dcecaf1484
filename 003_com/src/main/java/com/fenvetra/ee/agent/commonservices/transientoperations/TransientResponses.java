package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.controller.api.constants.TransientOperationConstants;
import com.fenvetra.ee.events.TransientEventData;

/**
 * Builds the answers of transient operations.
 */
final class TransientResponses {

    private TransientResponses() {
    }

    static TransientEventData create(TransientOperationConstants.OPERATIONS operationType, String sessionType,
                                     String sessionId, long opId) {
        TransientEventData data = new TransientEventData();
        data.setOperation(operationType == null ? null : operationType.name());
        data.setSessionType(sessionType);
        data.setSessionId(sessionId);
        data.setOpId(opId);
        data.setTimestamp(System.currentTimeMillis());
        return data;
    }
}

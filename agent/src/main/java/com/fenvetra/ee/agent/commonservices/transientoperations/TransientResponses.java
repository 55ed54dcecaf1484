/*
 * Builds the bare answer that both sync and async executors start from: session type, session id,
 * operation id and the current wall-clock time, to which callers add the name and results.
 */
package com.fenvetra.ee.agent.commonservices.transientoperations;

import com.fenvetra.ee.events.TransientEventData;

/**
 * Builds the answers of transient operations.
 */
final class TransientResponses {

    private TransientResponses() {
    }

    static TransientEventData create(String sessionType, String sessionId, String opId) {
        TransientEventData data = new TransientEventData();
        data.setSessionType(sessionType);
        data.setSessionId(sessionId);
        data.setOpId(opId);
        data.setTimestamp(System.currentTimeMillis());
        return data;
    }
}

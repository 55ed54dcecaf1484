/*
 * Builds a diagnostic session event in one constructor call. The start time becomes the event
 * timestamp, and the end time and triggered entity go through the inherited setters. The session
 * id and policy are kept both as fields and as two event details.
 */
package com.fenvetra.ee.events;

import com.fenvetra.ee.controller.api.constants.EventType;
import com.fenvetra.ee.controller.api.constants.NotificationSeverity;
import com.fenvetra.ee.controller.api.dto.EntityDefinition;

import java.util.Collections;

/**
 * The start of a diagnostic session: for which business transactions, until when, its id and the
 * policy that started it.
 */
public class DiagnosticSessionEventData extends AgentEventData {

    private static final long serialVersionUID = 1L;

    private long[] transactionIds;
    private String diagnosticSessionId;
    private String policy;

    public DiagnosticSessionEventData() {
    }

    public DiagnosticSessionEventData(long startTime, NotificationSeverity severity, EventType type, String summary,
                                      long[] transactionIds, long endTime, String diagnosticSessionId, String policy,
                                      EntityDefinition triggeredEntity) {
        // Starts from an empty details map, so the two details added below are the only ones, in
        // that order.
        super(startTime, severity, type, Collections.<String, Object>emptyMap(), summary);
        // The ids are cloned on the way in and again by the getter, so neither side can change the
        // stored array. null becomes an empty array here, while the no-argument constructor leaves
        // the field null and the getter returns null.
        this.transactionIds = transactionIds == null ? new long[0] : transactionIds.clone();
        this.diagnosticSessionId = diagnosticSessionId;
        this.policy = policy;
        setEndTime(endTime);
        setTriggeredEntity(triggeredEntity);
        addEventDetail("Diagnostic Session ID", diagnosticSessionId);
        addEventDetail("Policy", policy);
    }

    public long[] getTransactionIds() {
        return transactionIds == null ? null : transactionIds.clone();
    }

    public String getDiagnosticSessionId() {
        return diagnosticSessionId;
    }

    public String getPolicy() {
        return policy;
    }
}

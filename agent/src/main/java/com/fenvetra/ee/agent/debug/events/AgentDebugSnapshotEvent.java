package com.fenvetra.ee.agent.debug.events;

import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.BusinessTransaction;

/**
 * A snapshot or diagnostic session event: what happened, the snapshot (or its counters), whether
 * the transaction is originating or continuing, its request GUID, the diagnostic session GUID,
 * the business transaction and the policy that took the snapshot.
 */
public class AgentDebugSnapshotEvent extends AgentDebugEventBase {

    private static final long serialVersionUID = 1L;

    private String origin;
    private String requestGuid;
    private String diagSessionGuid;
    private BusinessTransaction businessTransaction;
    private String policy;

    /**
     * Leaves origin, both GUIDs, transaction and policy null. Only diagSessionGuid and
     * businessTransaction have setters, so the others stay null.
     */
    public AgentDebugSnapshotEvent(String eventType) {
        super(eventType);
    }

    public AgentDebugSnapshotEvent(String eventType, Object eventObject, String origin, String requestGuid,
                                   String diagSessionGuid, BusinessTransaction businessTransaction, Object policy) {
        super(eventType, eventObject);
        this.origin = origin;
        this.requestGuid = requestGuid;
        this.diagSessionGuid = diagSessionGuid;
        this.businessTransaction = businessTransaction;
        // Only the policy's string form is kept, so the field is always a String whatever type is
        // passed. Null stays null instead of becoming "null".
        this.policy = policy == null ? null : String.valueOf(policy);
    }

    public String getOrigin() {
        return origin;
    }

    public String getRequestGuid() {
        return requestGuid;
    }

    public String getDiagSessionGuid() {
        return diagSessionGuid;
    }

    public void setDiagSessionGuid(String diagSessionGuid) {
        this.diagSessionGuid = diagSessionGuid;
    }

    public BusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public void setBusinessTransaction(BusinessTransaction businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public String getPolicy() {
        return policy;
    }
}

/*
 * Holds the parameters of one transient BT snapshot request: the BT name and entry point type to
 * match, a per-minute capture cap, and the operation and session ids. It is a plain mutable value
 * object with getters, setters and a toString for logging, and it does no validation of its own.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

public class TransientBTSnapshotOperation {

    private String btName;
    private String entryPointType;
    private int maxCapturePerMin;
    private String opID;
    private String sessionID;

    /**
     * Stores each argument as given. Nulls and zero or negative caps are accepted unchanged, so
     * any range checks belong to the caller.
     */
    public TransientBTSnapshotOperation(String btName, String entryPointType, int maxCapturePerMin, String opID, String sessionID) {
        this.btName = btName;
        this.entryPointType = entryPointType;
        this.maxCapturePerMin = maxCapturePerMin;
        this.opID = opID;
        this.sessionID = sessionID;
    }

    public String getBtName() {
        return btName;
    }

    public void setBtName(String btName) {
        this.btName = btName;
    }

    public String getEntryPointType() {
        return entryPointType;
    }

    public void setEntryPointType(String entryPointType) {
        this.entryPointType = entryPointType;
    }

    public int getMaxCapturePerMin() {
        return maxCapturePerMin;
    }

    public void setMaxCapturePerMin(int maxCapturePerMin) {
        this.maxCapturePerMin = maxCapturePerMin;
    }

    public String getOpID() {
        return opID;
    }

    public void setOpID(String opID) {
        this.opID = opID;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so a null name prints as btName='null'.
        return "TransientBTSnapshotOperation{" +
                "btName='" + btName + '\'' +
                ", entryPointType='" + entryPointType + '\'' +
                ", maxCapturePerMin=" + maxCapturePerMin +
                ", opID='" + opID + '\'' +
                ", sessionID='" + sessionID + '\'' +
                '}';
    }
}

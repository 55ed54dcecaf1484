/*
 * Tells the agent which discovered business transaction to snapshot, identified by the same name
 * and entry point type pair that TransientBTInfo carries. It also ties the request to a discovery
 * session and operation by their ids. It is a mutable bean filled field by field, and it inherits
 * whatever ATransientOperationConfig adds unchanged.
 */
package com.fenvetra.ee.controller.api.dto.transientoperations;

/**
 * Captures a snapshot of the next request of one discovered business transaction (name and entry point type) for a discovery operation.
 */
public class TransientBTSnapshotConfig extends ATransientOperationConfig {

    /**
     * Fixed version id for Java serialization. Changing it makes instances written with the
     * earlier value unreadable by the class.
     */
    private static final long serialVersionUID = 1L;

    private String btName;
    private String entryPointType;
    private String discoveryOperationID;
    private String discoverySessionID;

    public TransientBTSnapshotConfig() {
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

    public String getDiscoveryOperationID() {
        return discoveryOperationID;
    }

    public void setDiscoveryOperationID(String discoveryOperationID) {
        this.discoveryOperationID = discoveryOperationID;
    }

    public String getDiscoverySessionID() {
        return discoverySessionID;
    }

    public void setDiscoverySessionID(String discoverySessionID) {
        this.discoverySessionID = discoverySessionID;
    }

    @Override
    public String toString() {
        return "TransientBTSnapshotConfig{" + "btName=" + btName + ", entryPointType=" + entryPointType + ", discoveryOperationID=" + discoveryOperationID + ", discoverySessionID=" + discoverySessionID + "}";
    }
}

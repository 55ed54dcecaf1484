/*
 * Bundles, under a request GUID, a node id and a server start time, a call graph holder and an
 * allocation graph holder for one process snapshot. The two holders are independent and either may
 * be left null. Whether data is plain or compressed is decided inside each holder, not here.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A process snapshot (call and allocation graphs of the whole process over a period) sent with a request segment.
 */
public class ProcessSnapshotData implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    /**
     * A plain String, null until set; nothing here checks its format.
     */
    private String requestGUID;
    private long applicationComponentNodeId;
    private long serverStartTime;
    /**
     * Named snapshotData but typed ProcessCallGraphData; it is the call graph counterpart of
     * allocationData.
     */
    private ProcessCallGraphData snapshotData;
    private ProcessAllocationGraphData allocationData;

    public ProcessSnapshotData() {
    }

    public String getRequestGUID() {
        return requestGUID;
    }

    public void setRequestGUID(String requestGUID) {
        this.requestGUID = requestGUID;
    }

    public long getApplicationComponentNodeId() {
        return applicationComponentNodeId;
    }

    public void setApplicationComponentNodeId(long applicationComponentNodeId) {
        this.applicationComponentNodeId = applicationComponentNodeId;
    }

    public long getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public ProcessCallGraphData getSnapshotData() {
        return snapshotData;
    }

    public void setSnapshotData(ProcessCallGraphData snapshotData) {
        this.snapshotData = snapshotData;
    }

    public ProcessAllocationGraphData getAllocationData() {
        return allocationData;
    }

    public void setAllocationData(ProcessAllocationGraphData allocationData) {
        this.allocationData = allocationData;
    }

    @Override
    public String toString() {
        // Calls toString on both holders, which in turn print their graphs and every compressed
        // byte, so the output size follows the payload.
        return "ProcessSnapshotData{" + "requestGUID=" + requestGUID + ", applicationComponentNodeId=" + applicationComponentNodeId + ", serverStartTime=" + serverStartTime + ", snapshotData=" + snapshotData + ", allocationData=" + allocationData + "}";
    }
}

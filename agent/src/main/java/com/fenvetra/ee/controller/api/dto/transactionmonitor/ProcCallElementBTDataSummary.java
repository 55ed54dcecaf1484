/*
 * Ties a business transaction id and a node index to a sample count and a time, as a value object.
 * Unlike ProcCallElement, it defines equality and hashing over all four fields, so instances can
 * serve as set members or map keys. A summary changed through a setter while held in a hash-based
 * collection gets a new hash and can no longer be found there.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * How much of a process call graph node's samples belong to one business transaction.
 */
public class ProcCallElementBTDataSummary implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private long businessTransactionId;
    private int nodeIndex;
    private int sampleCount;
    private long timeInMilliSecs;

    public ProcCallElementBTDataSummary() {
    }

    public long getBusinessTransactionId() {
        return businessTransactionId;
    }

    public void setBusinessTransactionId(long businessTransactionId) {
        this.businessTransactionId = businessTransactionId;
    }

    public int getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public int getSampleCount() {
        return sampleCount;
    }

    public void setSampleCount(int sampleCount) {
        this.sampleCount = sampleCount;
    }

    public long getTimeInMilliSecs() {
        return timeInMilliSecs;
    }

    public void setTimeInMilliSecs(long timeInMilliSecs) {
        this.timeInMilliSecs = timeInMilliSecs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain summary, even with the same four values.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ProcCallElementBTDataSummary that = (ProcCallElementBTDataSummary) o;
        return businessTransactionId == that.businessTransactionId
                && nodeIndex == that.nodeIndex
                && sampleCount == that.sampleCount
                && timeInMilliSecs == that.timeInMilliSecs;
    }

    @Override
    public int hashCode() {
        // Boxes each primitive and folds it in with the 31 multiplier. For a summary with all four
        // fields at zero the steps give 17, 527, 16337, 506447 and finally 15699857, and summaries
        // that are equal always get equal hashes.
        int result = 17;
        result = 31 * result + java.util.Objects.hashCode(businessTransactionId);
        result = 31 * result + java.util.Objects.hashCode(nodeIndex);
        result = 31 * result + java.util.Objects.hashCode(sampleCount);
        result = 31 * result + java.util.Objects.hashCode(timeInMilliSecs);
        return result;
    }

    @Override
    public String toString() {
        return "ProcCallElementBTDataSummary{" + "businessTransactionId=" + businessTransactionId + ", nodeIndex=" + nodeIndex + ", sampleCount=" + sampleCount + ", timeInMilliSecs=" + timeInMilliSecs + "}";
    }
}

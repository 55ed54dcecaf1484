/*
 * Holds one aggregated call entry as a plain mutable bean: the call's type and detail, a rollup
 * type, a start time, the minimum, maximum and total time over count calls, the calling component
 * id, the called flow item, and the ids of snapshots that captured it. It defines no equals or
 * hashCode, so two items compare by identity.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.transactiondefinition.TransactionFlowItemIdentifier;

/**
 * One of the slowest calls of a minute: what was called (type and detail, to which component or backend), its count and times, and the snapshots that show it.
 */
public class TopSummaryStatsItem implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String type;
    private String detailString;
    private int rollupType;
    private long startTime;
    private int maxTime;
    private int minTime;
    /**
     * Kept as a long while min and max are int, because a sum over many calls can outgrow int even
     * when each call's time does not. Dividing by count gives the mean, e.g. 900 over 3 calls is
     * 300; a count of 0 needs a guard before dividing.
     */
    private long totalTime;
    private int count;
    private long fromComponentId;
    private TransactionFlowItemIdentifier toIdentifier;
    private String[] snapshotIds;

    public TopSummaryStatsItem() {
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDetailString() {
        return detailString;
    }

    public void setDetailString(String detailString) {
        this.detailString = detailString;
    }

    public int getRollupType() {
        return rollupType;
    }

    public void setRollupType(int rollupType) {
        this.rollupType = rollupType;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(int maxTime) {
        this.maxTime = maxTime;
    }

    public int getMinTime() {
        return minTime;
    }

    public void setMinTime(int minTime) {
        this.minTime = minTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getFromComponentId() {
        return fromComponentId;
    }

    public void setFromComponentId(long fromComponentId) {
        this.fromComponentId = fromComponentId;
    }

    public TransactionFlowItemIdentifier getToIdentifier() {
        return toIdentifier;
    }

    public void setToIdentifier(TransactionFlowItemIdentifier toIdentifier) {
        this.toIdentifier = toIdentifier;
    }

    public String[] getSnapshotIds() {
        return snapshotIds;
    }

    /**
     * Stores the caller's array reference as given, and the getter returns that same reference, so
     * element changes made by either side are seen by the other.
     */
    public void setSnapshotIds(String[] snapshotIds) {
        this.snapshotIds = snapshotIds;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the ids themselves; plain concatenation would print only the
        // array's type and hash, and a null array prints as "null".
        return "TopSummaryStatsItem{" + "type=" + type + ", detailString=" + detailString + ", rollupType=" + rollupType + ", startTime=" + startTime + ", maxTime=" + maxTime + ", minTime=" + minTime + ", totalTime=" + totalTime + ", count=" + count + ", fromComponentId=" + fromComponentId + ", toIdentifier=" + toIdentifier + ", snapshotIds=" + java.util.Arrays.toString(snapshotIds) + "}";
    }
}

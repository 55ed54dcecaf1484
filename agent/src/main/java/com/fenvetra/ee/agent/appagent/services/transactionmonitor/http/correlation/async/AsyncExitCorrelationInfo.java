/*
 * Carries one async exit call from its start to its later correlation. The start times, the parent
 * context hash and the optional context are fixed at construction. The sequence counter, backend
 * string, snapshot exit call and span start out null and are filled in later through setters. The
 * interceptor passes a start nanosecond value of 0 when nanosecond metrics are off for that exit
 * type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.appdynamics.opentelemetry.api.OtelSpan;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

public class AsyncExitCorrelationInfo {

    private final long startTimeInMS;
    /**
     * Is 0 when the starting interceptor did not measure nanosecond time, so it should not be
     * subtracted from blindly.
     */
    private final long startTimeInNS;

    private String sequenceCounter;
    private SnapshotExitCall originSEC;
    private String backEndString;
    private final long parentCTCHash;
    private final Object context;
    private OtelSpan span;

    /**
     * Convenience form that leaves the context null.
     */
    public AsyncExitCorrelationInfo(long startTimeInMS, long startTimeInNS, long parentCTCHash) {
        this(startTimeInMS, startTimeInNS, parentCTCHash, null);
    }

    public AsyncExitCorrelationInfo(long startTimeInMS, long startTimeInNS, long parentCTCHash, Object context) {
        this.startTimeInMS = startTimeInMS;
        this.startTimeInNS = startTimeInNS;
        this.parentCTCHash = parentCTCHash;
        // Starts null until setSnapshotExitCall is called; getSnapshotExitCall returns null before
        // then.
        this.originSEC = null;
        this.context = context;
    }

    public long getStartTimeInMS() {
        return startTimeInMS;
    }

    public long getStartTimeInNS() {
        return startTimeInNS;
    }

    public String getSequenceCounter() {
        return sequenceCounter;
    }

    public void setSequenceCounter(String sequenceCounter) {
        this.sequenceCounter = sequenceCounter;
    }

    public String getBackEndString() {
        return backEndString;
    }

    public void setBackEndString(String backEndString) {
        this.backEndString = backEndString;
    }

    public SnapshotExitCall getSnapshotExitCall() {
        return originSEC;
    }

    public void setSnapshotExitCall(SnapshotExitCall sec) {
        originSEC = sec;
    }

    /**
     * Returns the hash code of the parent transaction context.
     */
    public long getParentCTCHash() {
        return parentCTCHash;
    }

    public Object getContext() {
        return context;
    }

    public OtelSpan getSpan() {
        return span;
    }

    public void setSpan(OtelSpan span) {
        this.span = span;
    }

    /**
     * The string leaves out parentCTCHash, context and backEndString, so those fields do not show
     * in debug logs.
     */
    @Override
    public String toString() {
        return "AsyncExitCorrelationInfo{" +
                "originSEC=" + originSEC +
                ", startTimeInMS=" + startTimeInMS +
                ", startTimeInNS=" + startTimeInNS +
                ", sequenceCounter='" + sequenceCounter + '\'' +
                ", span=" + span +
                '}';
    }
}

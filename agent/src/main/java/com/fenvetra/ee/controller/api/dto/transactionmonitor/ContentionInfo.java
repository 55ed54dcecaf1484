/*
 * Records one wait on a lock during a snapshot: which lock, which thread owned it, the class,
 * method and line where the wait happened, and the start and end times. An end time of -1 marks a
 * wait that is still in progress. There is no equals or hashCode, so instances compare by
 * identity.
 */
package com.fenvetra.ee.controller.api.dto.transactionmonitor;

import com.fenvetra.ee.controller.api.dto.SingularitySerializable;

/**
 * A lock a call waited on in a snapshot: lock and owner thread, where the call waited, and when it started and stopped waiting (end time -1 while still waiting).
 */
public class ContentionInfo implements SingularitySerializable {

    private static final long serialVersionUID = 1L;

    private String lockName;
    private String threadOwner;
    private String className;
    private String methodName;
    private int lineNumber;
    /**
     * The class fixes no time unit. The waited duration is endTime - startTime, but only once
     * endTime is no longer -1; for example, start 1000 and end 1250 give 250.
     */
    private long startTime;
    /**
     * Starts at -1, so a record with no end set reads as still waiting. Setting it back to -1
     * restores that state.
     */
    private long endTime = -1;

    public ContentionInfo() {
    }

    public String getLockName() {
        return lockName;
    }

    public void setLockName(String lockName) {
        this.lockName = lockName;
    }

    public String getThreadOwner() {
        return threadOwner;
    }

    public void setThreadOwner(String threadOwner) {
        this.threadOwner = threadOwner;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    @Override
    public String toString() {
        return "ContentionInfo{" + "lockName=" + lockName + ", threadOwner=" + threadOwner + ", className=" + className + ", methodName=" + methodName + ", lineNumber=" + lineNumber + ", startTime=" + startTime + ", endTime=" + endTime + "}";
    }
}

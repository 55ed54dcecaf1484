package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Summary of the exit calls of one generic exit type to one backend that a request made but did
 * not keep one by one for its snapshot: how many, how long in total (ms), how many failed, and
 * the sequence counter of the first of them.
 */
public class ExitCallStats {

    /**
     * A plain mutable holder with no synchronization. The ++ in the increment methods is not
     * atomic, so concurrent updates need outside locking.
     */
    private int callCount;
    private int totalTimeMs;
    private int errorCount;
    private int exitCallCounter;

    public int getCallCount() {
        return callCount;
    }

    public void setCallCount(int callCount) {
        this.callCount = callCount;
    }

    public void incrementCallCount() {
        callCount++;
    }

    public int getTotalTimeMs() {
        return totalTimeMs;
    }

    /**
     * The total is replaced, not added to. This class has no method that accumulates time.
     */
    public void setTotalTimeMs(int totalTimeMs) {
        this.totalTimeMs = totalTimeMs;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public void incrementErrorCount() {
        errorCount++;
    }

    public int getExitCallCounter() {
        return exitCallCounter;
    }

    public void setExitCallCounter(int exitCallCounter) {
        this.exitCallCounter = exitCallCounter;
    }

    @Override
    public String toString() {
        return "ExitCallStats{calls=" + callCount + ", totalTimeMs=" + totalTimeMs + ", errors=" + errorCount
                + ", exitCallCounter=" + exitCallCounter + "}";
    }
}

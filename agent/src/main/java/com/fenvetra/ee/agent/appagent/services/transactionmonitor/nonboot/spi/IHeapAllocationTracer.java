package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;

/**
 * Receives the per-class allocation counts of the current thread when heap counting runs in SLOW
 * mode (classes to track are configured): once when an exit call ends and once when the
 * transaction ends. The counts are passed on as the heap counter hands them out.
 */
public interface IHeapAllocationTracer {

    /**
     * Called for each ending exit call; allocationCounts is an Object because the heap counter's
     * own form is passed through unchanged.
     */
    void setAllAllocationCountsAtExitEnd(ICurrentTransactionContext ctc, CurrentExitCall exitCall, Object allocationCounts);

    /**
     * Called once per transaction, when it ends.
     */
    void setAllAllocationCountsAtTransactionEnd(ICurrentTransactionContext ctc, Object allocationCounts);
}

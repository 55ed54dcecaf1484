package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount.HeapAllocationState;

/**
 * The configured heap allocation counting: the state (none, on, trace), whether allocations made
 * by the agent's interceptors are counted, and the comma separated class names whose allocations
 * are counted one by one (empty or null: all allocations are counted together).
 */
public interface IHeapCountingControlAttributes {

    HeapAllocationState getConfiguredState();

    boolean isCountingAllocationsInInterceptors();

    /**
     * A non-empty list is what puts counting in SLOW mode, the only mode in which the tracer
     * receives per-class counts.
     */
    String getHeapCountClassNamesToTrack();
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;

/**
 * Controls heap allocation counting: switches the counter to the configured state, and holds the
 * one tracer that receives per-class allocation counts. HeapCountRuleApplier implements it.
 */
public interface IHeapCountController {

    /**
     * Applies a new configuration; an equal configuration is ignored.
     */
    void setHeapTracingState(IHeapCountingControlAttributes state);

    /**
     * Only the first tracer registered is kept until it deregisters.
     */
    void registerHeapTracer(IHeapAllocationTracer tracer);

    /**
     * Only after this can registerHeapTracer keep a different tracer.
     */
    void deregisterHeapTracer(IHeapAllocationTracer tracer);

    /**
     * The one tracer kept by registerHeapTracer, which receives the SLOW mode counts.
     */
    IHeapAllocationTracer getHeapAllocationTracer();

    /**
     * Reflects the interceptor counting flag of the configuration last applied through
     * setHeapTracingState.
     */
    boolean isCountingInterceptorHeapAllocations();

    /**
     * The counter's current mode, or null when the heap counter class is not available.
     */
    AHeapCounter.Mode getMode();
}

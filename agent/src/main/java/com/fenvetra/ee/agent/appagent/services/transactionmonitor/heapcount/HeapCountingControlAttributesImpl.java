/*
 * Immutable value object holding the heap counting settings: the configured state, whether
 * allocations inside interceptors are counted, and an optional string of class names.
 * HeapCountRuleApplier compares instances with equals to decide whether anything changed.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.heapcount;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IHeapCountingControlAttributes;
import com.fenvetra.ee.util.object.ObjectComparisonUtils;
import com.fenvetra.ee.util.string.StringOperations;

public class HeapCountingControlAttributesImpl implements IHeapCountingControlAttributes {

    private final HeapAllocationState configuredState;
    private final boolean countingAllocationsInInterceptors;
    private final String heapCountClassNamesToTrack;
    /**
     * Computed once in the constructor by XOR. For example, two instances alike except for the
     * interceptor flag have hashes that differ only in the lowest bit. The hash uses the raw state
     * string, not the parsed configuredState.
     */
    private int hashValue;

    // start with heap counting disabled
    public static IHeapCountingControlAttributes DEFAULT_HEAP_COUNTING_CONTROL_ATTRIBUTES = new HeapCountingControlAttributesImpl("none", false, null);


    public HeapCountingControlAttributesImpl(String state, boolean countingAllocationsInInterceptors, String heapCountClassNamesToTrack) {
        this.configuredState = HeapAllocationState.getHeapAllocationStateFor(state);
        this.countingAllocationsInInterceptors = countingAllocationsInInterceptors;
        this.heapCountClassNamesToTrack = heapCountClassNamesToTrack;
        if (state != null)
            hashValue ^= state.hashCode();
        if (countingAllocationsInInterceptors)
            hashValue ^= 1;
        if (heapCountClassNamesToTrack != null)
            hashValue ^= heapCountClassNamesToTrack.hashCode();
    }

    @Override
    public HeapAllocationState getConfiguredState() {
        return this.configuredState;
    }

    @Override
    public boolean isCountingAllocationsInInterceptors() {
        return countingAllocationsInInterceptors;
    }

    @Override
    public String getHeapCountClassNamesToTrack() {
        return heapCountClassNamesToTrack;
    }


    @Override
    public int hashCode() {
        return hashValue;
    }

    @Override
    public boolean equals(Object o) {
        boolean bReturn = (this == o);
        if ((!bReturn) && (o instanceof HeapCountingControlAttributesImpl)) {
            HeapCountingControlAttributesImpl other = (HeapCountingControlAttributesImpl)o;
            // The cached hash acts as a quick rejection before the field checks. configuredState
            // and the class-name string are compared in ways that tolerate nulls, and only
            // instances of this class can be equal.
            bReturn = (this.hashValue == other.hashValue)
                    && ObjectComparisonUtils.compareEquals(this.configuredState, other.configuredState)
                    && (this.countingAllocationsInInterceptors == other.countingAllocationsInInterceptors)
                    && (StringOperations.eqOrNull(this.heapCountClassNamesToTrack, other.heapCountClassNamesToTrack));
        }
        return bReturn;
    }
}

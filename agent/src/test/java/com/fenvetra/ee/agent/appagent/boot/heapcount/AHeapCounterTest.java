/*
 * Exercises the static allocation counter in two modes, driving it through the per-thread
 * transaction and interceptor flags kept by the shared notifier. Each test reconfigures the
 * counter through reset and reads currentHeapCounter afterward. The cleanup sets the flags and the
 * counter back to off for the next test.
 */
package com.fenvetra.ee.agent.appagent.boot.heapcount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;

import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Allocations count only inside a transaction and, unless configured, outside interceptors; SLOW
 * mode counts only the tracked classes.
 */
class AHeapCounterTest
{
    private final ThreadInterceptorStateChangeNotifier notifier = ThreadInterceptorStateChangeNotifier.getInstance();

    /**
     * The flags belong to the test thread and the counter is static, so without this they would
     * leak into later tests on the same thread.
     */
    @AfterEach
    void off()
    {
        notifier.setTransactionStateForThread(false);
        notifier.setInterceptorRunningOnThread(false);
        AHeapCounter.reset(AHeapCounter.Mode.OFF, null, false);
    }

    @Test
    void slowModeCountsTrackedClassesInTransactionsOutsideInterceptors()
    {
        // Only StringBuilder is tracked, and the last argument false leaves allocations inside
        // interceptors uncounted.
        AHeapCounter.reset(AHeapCounter.Mode.SLOW, Arrays.asList(StringBuilder.class.getName()), false);
        AHeapCounter counter = AHeapCounter.currentHeapCounter;

        counter.incrementCount(new StringBuilder());
        assertEquals(0L, counter.getForCurrentThread(), "no transaction on this thread yet");

        notifier.setTransactionStateForThread(true);
        // Trace: this allocation counts. The Object below is not tracked, and the one made while
        // the interceptor flag is set is skipped, so the total is 1.
        counter.incrementCount(new StringBuilder());
        counter.incrementCount(new Object());
        notifier.setInterceptorRunningOnThread(true);
        counter.incrementCount(new StringBuilder());
        notifier.setInterceptorRunningOnThread(false);

        assertEquals(1L, counter.getForCurrentThread());
        @SuppressWarnings("unchecked")
        Map<String, Long> perClass = (Map<String, Long>) counter.getAllAllocationCountsForCurrentThread();
        assertEquals(Long.valueOf(1L), perClass.get(StringBuilder.class.getName()));
        assertFalse(perClass.containsKey(Object.class.getName()));
    }

    @Test
    void fastModeSlotIsReadyToCountOnlyInTransaction()
    {
        AHeapCounter.reset(AHeapCounter.Mode.FAST, null, true);
        AHeapCounter counter = AHeapCounter.currentHeapCounter;
        assertTrue(counter.isEnabled());
        // Fast mode keeps one slot per thread, indexed by the thread id.
        AHeapCounter.FastThreadStateAndCount slot = counter.getFastThreadStateAndCount()[(int) Thread.currentThread().getId()];

        notifier.setInterceptorRunningOnThread(true);
        // An interceptor is running but there is no transaction yet, so the slot is not in the
        // counting state.
        assertTrue(slot.state != AHeapCounter.COUNT_STATE);
        notifier.setTransactionStateForThread(true);
        assertEquals(AHeapCounter.COUNT_STATE, slot.state, "interceptor allocations are counted when configured so");
    }
}

/*
 * Checks that ending a method with no interceptors still clears the thread's interceptor state, so
 * the next allocation in the transaction is counted.
 */
package com.fenvetra.ee.agent.appagent.kernel.bootimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.boot.ThreadInterceptorStateChangeNotifier;
import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MethodInterceptorDelegatorImplTest
{
    /**
     * Restores the static counter and this thread's flags for later tests.
     */
    @AfterEach
    void off()
    {
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(false);
        ThreadInterceptorStateChangeNotifier.getInstance().setInterceptorRunningOnThread(false);
        AHeapCounter.reset(AHeapCounter.Mode.OFF, null, false);
    }

    @Test
    void methodEndWithoutInterceptorsLeavesTheThreadOutsideInterceptorCode()
    {
        AHeapCounter.reset(AHeapCounter.Mode.TRACE, null, false);
        ThreadInterceptorStateChangeNotifier.getInstance().setTransactionStateForThread(true);

        // Called with null. Afterwards the allocation below must be counted, which happens only
        // when the thread is outside interceptor code.
        new MethodInterceptorDelegatorImpl().safeOnMethodEndNormal(null);

        AHeapCounter.currentHeapCounter.incrementCount(new Object());
        assertEquals(1L, AHeapCounter.currentHeapCounter.getForCurrentThread());
    }
}

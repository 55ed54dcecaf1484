package com.fenvetra.ee.agent.appagent.boot;

import com.fenvetra.ee.agent.appagent.boot.heapcount.AHeapCounter;

/**
 * Told when a thread enters or leaves interceptor code and when it starts or ends a transaction,
 * and passes both to the current heap counter, which counts a thread's allocations only while it
 * is in a transaction and, unless configured otherwise, outside interceptors.
 */
public final class ThreadInterceptorStateChangeNotifier
{
    private static final ThreadInterceptorStateChangeNotifier INSTANCE = new ThreadInterceptorStateChangeNotifier();

    private ThreadInterceptorStateChangeNotifier()
    {
    }

    public static ThreadInterceptorStateChangeNotifier getInstance()
    {
        return INSTANCE;
    }

    public void setInterceptorRunningOnThread(boolean running)
    {
        // Read once, so the enabled check and the call go to the same counter even if reset swaps
        // it in between.
        AHeapCounter counter = AHeapCounter.currentHeapCounter;
        // An OFF counter keeps no state, so the call is skipped.
        if (counter.isEnabled())
        {
            counter.setInterceptorRunningOnThread(running);
        }
    }

    public void setTransactionStateForThread(boolean inTransaction)
    {
        // Same single read as above.
        AHeapCounter counter = AHeapCounter.currentHeapCounter;
        if (counter.isEnabled())
        {
            counter.setTransactionStateForThread(inTransaction);
        }
    }
}

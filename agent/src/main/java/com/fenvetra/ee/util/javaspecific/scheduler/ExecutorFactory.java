/*
 * Each call builds a new pool with its own thread factory. A static counter, shared by all calls
 * and safe across threads, numbers the pools from 1. A per-factory counter numbers that pool's
 * threads from 0, and the pool is handed to a wrapper together with the logger.
 */
package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-alone scheduled pools for code that runs outside the scheduler manager: daemon threads
 * named "AD Thread Pool-Standalone-N", never paused.
 */
public final class ExecutorFactory
{
    private static final AtomicInteger POOL_NUMBER = new AtomicInteger();

    private ExecutorFactory()
    {
    }

    public static IAgentScheduledThreadPoolExecutor newScheduledThreadPool(int poolSize, ILogger logger)
    {
        // incrementAndGet runs before the first read, so the first pool gets prefix "...-1-" and
        // no two calls share a prefix.
        final String prefix = "AD Thread Pool-Standalone-" + POOL_NUMBER.incrementAndGet() + "-";
        ThreadFactory threadFactory = new ThreadFactory()
        {
            private final AtomicInteger n = new AtomicInteger();

            public Thread newThread(Runnable r)
            {
                // The threads of pool 2 come out as "...-2-0", "...-2-1" and so on;
                // getAndIncrement keeps names unique when threads are created concurrently.
                Thread t = new Thread(r, prefix + n.getAndIncrement());
                t.setDaemon(true);
                return t;
            }
        };
        return new AgentScheduledThreadPoolExecutorImpl(new ADScheduledThreadPoolExecutor(poolSize, threadFactory, null), logger);
    }
}

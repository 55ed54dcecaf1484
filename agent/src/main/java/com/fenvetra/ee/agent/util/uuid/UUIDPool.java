package com.fenvetra.ee.agent.util.uuid;

import com.fenvetra.ee.util.logging.ILogger;
import com.fenvetra.ee.util.uuid.UUIDUtils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Random UUIDs for transaction ids, made ahead of need so a request thread does not wait on the
 * random source: a daemon thread keeps up to POOL_SIZE of them ready. Without initialize, or when
 * the pool is empty, a UUID is made on the caller's thread.
 */
public final class UUIDPool
{
    public static final int POOL_SIZE = 1024;

    /**
     * The queue is bounded: put blocks the filler while it holds POOL_SIZE ids, so memory stays
     * fixed.
     */
    private static final BlockingQueue<String> pool = new ArrayBlockingQueue<String>(POOL_SIZE);
    private static volatile Thread filler;

    private UUIDPool()
    {
    }

    /** Starts the filling thread (once). */
    public static synchronized void initialize(final ILogger logger)
    {
        // Later calls do nothing. filler is never cleared, so a filler that has stopped is not
        // started again.
        if (filler != null)
        {
            return;
        }
        Thread t = new Thread(new Runnable()
        {
            public void run()
            {
                try
                {
                    while (!Thread.currentThread().isInterrupted())
                    {
                        // put rather than offer, so the filler waits while the pool is full
                        // instead of spinning.
                        pool.put(UUIDUtils.getRandomUUID());
                    }
                }
                catch (InterruptedException e)
                {
                    // Keeps the interrupt status; the loop ends and the thread exits.
                    Thread.currentThread().interrupt();
                }
                catch (Throwable e)
                {
                    if (logger != null)
                    {
                        logger.warn("UUID pool filler stopped; UUIDs are now made on demand", e);
                    }
                }
            }
        }, "AD UUID Pool Filler");
        // As a daemon, the filler never keeps the JVM from exiting.
        t.setDaemon(true);
        filler = t;
        t.start();
    }

    public static String getRandomUUID()
    {
        // poll never waits; with an empty pool the caller makes the UUID itself.
        String id = pool.poll();
        return id != null ? id : UUIDUtils.getRandomUUID();
    }
}

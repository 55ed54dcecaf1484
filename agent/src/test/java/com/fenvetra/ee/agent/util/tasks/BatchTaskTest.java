/*
 * Checks that when a batch task's runOnce throws, run does not schedule the task again, and the
 * task waits for the next ping instead. The scheduler is a proxy that counts calls to schedule and
 * answers them with a future that does nothing.
 */
package com.fenvetra.ee.agent.util.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledFuture;
import com.fenvetra.ee.util.spi.IAgentScheduledThreadPoolExecutor;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class BatchTaskTest
{
    @Test
    void failingRunIsNotRescheduledAtOnce()
    {
        final AtomicInteger scheduled = new AtomicInteger();
        final IAgentScheduledFuture future = (IAgentScheduledFuture) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IAgentScheduledFuture.class }, (proxy, method, args) -> null);
        IAgentScheduledThreadPoolExecutor scheduler = (IAgentScheduledThreadPoolExecutor) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { IAgentScheduledThreadPoolExecutor.class },
            (proxy, method, args) -> method.getName().equals("schedule") && scheduled.incrementAndGet() > 0 ? future : null);
        BatchTask task = new BatchTask(scheduler)
        {
            public IADLogger getLogger() { return ADLoggerFactory.getLogger("test.BatchTask"); }
            protected void prepareOnce() { }
            public boolean isDoneProcessing() { return false; }
            public void runOnce() { throw new IllegalStateException("batch fails"); }
        };

        // ping schedules the first run and brings the count to 1, so any higher count would come
        // from run rescheduling after the failure.
        task.ping();
        task.run();
        assertEquals(1, scheduled.get(), "a failed run waits for the next ping");
    }
}

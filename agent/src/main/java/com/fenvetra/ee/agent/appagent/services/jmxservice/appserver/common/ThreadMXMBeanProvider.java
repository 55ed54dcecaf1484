package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out the platform ThreadMXBean, with thread CPU time measurement turned on where the JVM
 * supports it, so per-thread CPU times read from it are not -1.
 */
@Singleton
public class ThreadMXMBeanProvider
{
    private final ThreadMXBean threadMXBean;

    @Inject
    public ThreadMXMBeanProvider()
    {
        this(ManagementFactory.getThreadMXBean());
    }

    /**
     * This constructor lets another ThreadMXBean be passed in. The CPU time switch is applied to
     * whatever bean is given.
     */
    ThreadMXMBeanProvider(ThreadMXBean threadMXBean)
    {
        this.threadMXBean = threadMXBean;
        try
        {
            if (threadMXBean.isThreadCpuTimeSupported() && !threadMXBean.isThreadCpuTimeEnabled())
            {
                threadMXBean.setThreadCpuTimeEnabled(true);
            }
        }
        catch (Throwable e)
        {
            // Some JVMs refuse the switch (security manager or unsupported operation); the bean is
            // still usable for the other reads.
        }
    }

    public ThreadMXBean getThreadMXBean()
    {
        return threadMXBean;
    }

    public boolean isThreadCpuTimeAvailable()
    {
        // This is read again on every call, so it shows the switch turned off later by other code.
        return threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
    }
}

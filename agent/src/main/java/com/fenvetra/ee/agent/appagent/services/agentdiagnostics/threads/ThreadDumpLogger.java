/*
 * Takes one snapshot of every live thread through the ThreadMXBean, with locked monitors and
 * synchronizers where the JVM supports reporting them. Each dump starts with a header giving the
 * time, the thread count and, after an earlier dump, the milliseconds since it. Each thread's
 * entry is an optional CPU prefix followed by the ThreadDumpFormatter text. The per-thread CPU map
 * and lastDumpTime are replaced at the end of each dump. Both public methods are synchronized, so
 * concurrent dumps cannot mix up that state.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.threads;

import com.fenvetra.ee.agent.appagent.services.jmxservice.ThreadDumpFormatter;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds a jstack-like dump of all live threads. Each thread's entry carries the CPU time it used
 * since the previous dump (where the JVM measures thread CPU time), so the logger keeps the last
 * CPU time per thread id between dumps; reset() forgets them.
 */
public class ThreadDumpLogger
{
    private static final String EOL = "\n";

    private final ThreadMXBean threadMXBean;

    /**
     * Holds only the threads that reported a valid CPU time in the latest dump.
     */
    private final Map<Long, Long> lastCpuTimeNanos = new HashMap<Long, Long>();

    /**
     * Zero means no dump yet, or reset() was called since the last one.
     */
    private long lastDumpTime = 0;

    public ThreadDumpLogger()
    {
        this(ManagementFactory.getThreadMXBean());
    }

    public ThreadDumpLogger(ThreadMXBean threadMXBean)
    {
        this.threadMXBean = threadMXBean;
    }

    public synchronized String dumpThreadStatus()
    {
        long now = System.currentTimeMillis();
        boolean cpuTime = isCpuTimeAvailable();
        // Asking dumpAllThreads for monitor or synchronizer data the JVM does not support throws
        // UnsupportedOperationException, so each flag is requested only when supported.
        ThreadInfo[] infos = threadMXBean.dumpAllThreads(threadMXBean.isObjectMonitorUsageSupported(),
                                                         threadMXBean.isSynchronizerUsageSupported());
        StringBuilder sb = new StringBuilder(infos.length * 512);
        sb.append("Full thread dump at ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now)))
          .append(" [").append(infos.length).append(" threads");
        // The first dump, and the first one after reset(), has no interval to show.
        if (lastDumpTime > 0)
        {
            sb.append(", ").append(now - lastDumpTime).append(" ms since last dump");
        }
        sb.append("]").append(EOL).append(EOL);

        Map<Long, Long> seen = new HashMap<Long, Long>();
        for (ThreadInfo info : infos)
        {
            // Null entries in the array are skipped.
            if (info == null)
            {
                continue;
            }
            if (cpuTime)
            {
                long cpu = threadMXBean.getThreadCpuTime(info.getThreadId());
                // getThreadCpuTime returns -1 when the thread has died or CPU time measurement is
                // off; such threads get no prefix and are not remembered.
                if (cpu >= 0)
                {
                    Long before = lastCpuTimeNanos.get(info.getThreadId());
                    // A thread seen for the first time reports its whole CPU time as the delta.
                    // Example: 2500000000 ns before and 3700000000 ns now gives "[cpu 1200 ms
                    // since last dump, 3700 ms total]".
                    long delta = before == null ? cpu : cpu - before;
                    sb.append("[cpu ").append(delta / 1000000L).append(" ms since last dump, ")
                      .append(cpu / 1000000L).append(" ms total] ");
                    seen.put(info.getThreadId(), cpu);
                }
            }
            sb.append(new ThreadDumpFormatter(info).getResult()).append(EOL);
        }
        // Threads that ended since the last dump are forgotten.
        lastCpuTimeNanos.clear();
        lastCpuTimeNanos.putAll(seen);
        lastDumpTime = now;
        return sb.toString();
    }

    public synchronized void reset()
    {
        lastCpuTimeNanos.clear();
        lastDumpTime = 0;
    }

    private boolean isCpuTimeAvailable()
    {
        try
        {
            // Any failure while checking counts as unavailable, so the dump is written without CPU
            // prefixes rather than failing.
            return threadMXBean.isThreadCpuTimeSupported() && threadMXBean.isThreadCpuTimeEnabled();
        }
        catch (Throwable e)
        {
            return false;
        }
    }
}

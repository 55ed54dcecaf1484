/*
 * Holds one thread dump sample and its timestamp in one of two forms: the ThreadInfo array from
 * the management API, or stack traces keyed by BasicThreadInfo built from Thread objects. Each
 * constructor fills only its own form, so the getter for the other form returns null.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;
import java.util.HashMap;
import java.util.Map;

public class ThreadDumpSample
{

    private Map<BasicThreadInfo, StackTraceElement[]> dumpSample;
    private long timestamp;

    public ThreadInfo[] getThreadInfos()
    {
        return threadInfos;
    }

    private ThreadInfo[] threadInfos;

    public ThreadDumpSample(long timestamp, ThreadInfo[] threadInfos)
    {
        this.timestamp = timestamp;
        this.threadInfos = threadInfos;
    }

    public ThreadDumpSample(Map<Thread, StackTraceElement[]> dumpSample, long timestamp)
    {
        this.timestamp = timestamp;
        // Re-keys each entry by a BasicThreadInfo made from its Thread; the stack trace arrays
        // themselves are stored unchanged.
        this.dumpSample = new HashMap<BasicThreadInfo, StackTraceElement[]>(dumpSample.size());
        for (Map.Entry<Thread, StackTraceElement[]> entry : dumpSample.entrySet())
        {
            this.dumpSample.put(new BasicThreadInfo(entry.getKey()), entry.getValue());
        }
    }

    /**
     * @return the dumpSample
     */
    public Map<BasicThreadInfo, StackTraceElement[]> getDumpSample()
    {
        return dumpSample;
    }

    /**
     * @return the timestamp
     */
    public long getTimestamp()
    {
        return timestamp;
    }

}

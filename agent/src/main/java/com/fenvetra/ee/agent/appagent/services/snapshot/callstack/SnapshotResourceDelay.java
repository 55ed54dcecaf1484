/*
 * Records which resource a wait was for, when the wait began and how long it lasted, and turns
 * these into one line of text.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.callstack;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;

/**
 * Captures information about the delay to access a resource.
 */
public class SnapshotResourceDelay
{
    private final IResource resourceWaitingFor;
    /**
     * Not final, because setTimeWaitStarted may change it after construction.
     */
    private long timeWaitStarted;
    private final long waitTime;
    private String toStringValue;

    SnapshotResourceDelay(final IResource resourceWaitingFor, final long timeWaitStarted, final long waitTime)
    {
        this.resourceWaitingFor = resourceWaitingFor;
        this.timeWaitStarted = timeWaitStarted;
        this.waitTime = waitTime;
    }

    public IResource getResourceWaitingFor()
    {
        return resourceWaitingFor;
    }

    public long getTimeWaitStarted()
    {
        return timeWaitStarted;
    }

    public void setTimeWaitStarted(long timeWaitStarted)
    {
        this.timeWaitStarted = timeWaitStarted;
    }

    public long getWaitTime()
    {
        return waitTime;
    }

    /**
     * The string is built on the first call and kept, so calling setTimeWaitStarted afterwards
     * does not change what toString returns.
     */
    public String toString()
    {
        if (toStringValue == null)
        {
            StringBuilder sb =
                    new StringBuilder(String.format("Resource=\"%s\"  TimeWaitStarted=%d WaitTime=%d", resourceWaitingFor.getName(),
                            timeWaitStarted, waitTime));

            toStringValue = sb.toString();
        }
        return toStringValue;

    }

}

/*
 * Holds timing data for one in-flight transaction: its owning thread, start time, request context,
 * a pause clock and a flag for whether a stall report was sent. pauseClock starts the clock only
 * when it is off and returns the start time as a token. endPauseClock stops the clock only when it
 * is given that same token, so in nested pause calls only the outermost pair takes effect.
 * getPauseTime adds any running interval to the total already paused.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.stalls;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.util.clock.ClockUtils;

/**
 * Stores metadata about an inflight transaction that's currently executing.
 */
public class InflightTransactionInfo
{
    private long startTimeStamp;
    private final Thread thread;
    private final ICurrentRequestContext requestContext;
    private long totalPauseTime;
    /**
     * Null means the pause clock is off; while it is on, the value is also the token that
     * pauseClock handed out.
     */
    private Long startPauseTime;
    private boolean stallRSDSentField = false;

    public InflightTransactionInfo(Thread thread, long timestamp, ICurrentRequestContext requestContext)
    {
        this.thread = thread;
        this.startTimeStamp = timestamp;
        this.requestContext = requestContext;
    }

    public Thread getThread()
    {
        return thread;
    }

    public long getStartTimeStamp()
    {
        return startTimeStamp;
    }

    public ICurrentRequestContext getRequestContext()
    {
        return this.requestContext;
    }

    public Long pauseClock()
    {
        if (startPauseTime == null)
        {
            startPauseTime = ClockUtils.getCurrentTime(); // Record pause clock start
            return startPauseTime;
        }
        // The clock is already running, so this caller gets no token and its later
        // endPauseClock(null) does nothing.
        return null;
    }

    public long getPauseTime()
    {
        // Example: 300 ms already totalled and a pause started 50 ms ago gives 350. A start value
        // of zero is treated as no running pause.
        return totalPauseTime + (startPauseTime == null || startPauseTime == 0 ? 0 : ClockUtils.getCurrentTime() - startPauseTime);
    }

    public void endPauseClock(Long owner)
    {
        // A null or stale owner never matches, so only the holder of the current token can close
        // the interval.
        if (startPauseTime != null && startPauseTime.equals(owner))
        {
            // Record time paused
            totalPauseTime += ClockUtils.getCurrentTime() - startPauseTime;
            startPauseTime = null; // Turn clock off again
        }
    }

    public void setStallRSDSent(boolean sent)
    {
        this.stallRSDSentField = sent;
    }

    public boolean stallRSDSent()
    {
        return stallRSDSentField;
    }

    @Override
    public String toString()
    {
        return "InflightTransactionInfo{" +
                "startTimeStamp=" + startTimeStamp +
                ", thread=" + thread +
                ", stallRSDSentField=" + stallRSDSentField +
                '}';
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Internal class used to keep track of the sum and the count of the values
 * passed in add.
 */
public class TimeAndCount
{

    private long time;
    private int count;

    public TimeAndCount(long time, int count)
    {
        this.time = time;
        this.count = count;
    }

    public TimeAndCount()
    {
        this.time = 0;
        this.count = 0;
    }

    /**
     * Both values are added as deltas, so an average is time/count. A zero count means no average
     * can be computed.
     */
    public void add(long time, int count)
    {
        this.time += time;
        this.count += count;
    }

    public long getTime()
    {
        return time;
    }

    public int getCount()
    {
        return count;
    }
}

/*
 * Pairs a ThreadInfo with a settable depth_first_number, which stays -1 until a caller assigns it.
 */
package com.fenvetra.ee.agent.appagent.services.logmonitoring;

import java.lang.management.ThreadInfo;

public class ThreadInfoWrapper
{
    private ThreadInfo ti;

    public ThreadInfoWrapper(ThreadInfo ti)
    {
        this.ti = ti;
    }

    public ThreadInfo getTi()
    {
        return ti;
    }

    public void setTi(ThreadInfo ti)
    {
        this.ti = ti;
    }

    public int getDepth_first_number()
    {
        return depth_first_number;
    }

    public void setDepth_first_number(int depth_first_number)
    {
        this.depth_first_number = depth_first_number;
    }

    private int depth_first_number = -1;
}

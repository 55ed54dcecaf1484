package com.fenvetra.ee.util.javaspecific.scheduler;

import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;

/**
 * Measures the wall and CPU time of the tasks the agent's schedulers run. The scheduler asks
 * isMeasurementStarted before a task; when it says yes, the start times are read from
 * getStartTimeInNanos / getStartCPUTimeInNanos and handed back to onAgentRunnableComplete after the
 * task.
 */
public interface IAgentRunnableMeasurer
{
    /**
     * Whether this run of the task is to be measured (the measurer may sample only some runs).
     */
    public boolean isMeasurementStarted(IAgentRunnable runnable);

    /**
     * Read right after isMeasurementStarted answers yes, before the task runs.
     */
    public long getStartTimeInNanos();

    public long getStartCPUTimeInNanos();

    /**
     * Receives the two start values read before the task, together with the same runnable.
     */
    public void onAgentRunnableComplete(long startTimeInNanos, long startCPUTimeInNanos, IAgentRunnable runnable);
}

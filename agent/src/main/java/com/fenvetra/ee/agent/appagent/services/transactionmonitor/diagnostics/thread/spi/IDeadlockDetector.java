/*
 * Declares one operation, schedule, which takes a threshold in seconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.thread.spi;

public interface IDeadlockDetector
{
    public void schedule(int thresholdTimeSeconds);
}

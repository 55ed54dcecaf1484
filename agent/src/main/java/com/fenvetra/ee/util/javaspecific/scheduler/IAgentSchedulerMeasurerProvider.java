package com.fenvetra.ee.util.javaspecific.scheduler;

/**
 * Gives a scheduler the measurer for its tasks, or null when none is to be measured.
 */
public interface IAgentSchedulerMeasurerProvider
{
    /**
     * The scheduler asks for this on every getMeasurer call and does not keep it.
     */
    public IAgentRunnableMeasurer getAgentRunnableMeasurer();
}

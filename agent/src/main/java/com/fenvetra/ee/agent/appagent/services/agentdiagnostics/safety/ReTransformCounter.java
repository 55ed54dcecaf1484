/*
 * Caps how many re-transform neutralizations happen per minute by wrapping a CountTracker whose
 * limit is 1000 and whose count is reset on the given scheduler every 60000 ms.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.util.CountTracker;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

public class ReTransformCounter {
    private static final int COUNTER_RESET_INTERVAL_MS = 60000;//one minute
    private static final int MAX_NEUTRALIZATIONS_PER_MINUTE = 1000;

    private final CountTracker countTracker = new CountTracker(MAX_NEUTRALIZATIONS_PER_MINUTE);

    public ReTransformCounter(IAgentScheduledExecutorService scheduler) {
        // The reset task starts in the constructor, so each new counter schedules its own periodic
        // reset.
        countTracker.startResetTask(scheduler, COUNTER_RESET_INTERVAL_MS);
    }

    public boolean isWithinLimits() {
        return countTracker.isWithinLimits();
    }
    
    public int getMax() {
        return countTracker.getMax();
    }

    /**
     * Callers add to the per-minute count through this tracker; isWithinLimits reads the same
     * count.
     */
    public CountTracker getCounterTracker() {
        return countTracker;
    }
}

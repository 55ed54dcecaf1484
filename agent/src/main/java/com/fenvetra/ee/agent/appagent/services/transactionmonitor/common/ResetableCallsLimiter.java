/*
 * Counts calls against an adjustable upper limit and latches once the count goes past it. The
 * latch holds until reset clears both the counter and the flag. The counter is atomic, while the
 * limit and the flag are volatile fields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.javaspecific.atomic.AgentAtomicIntegerImpl;

/**
 * An exit call limiter that can be reset.
 * Add the location as identifier for debugging/Logging purpose.
 */
public class ResetableCallsLimiter {

    private final IADLogger logger;
    private volatile int recommendedMaxCalls;
    private final String identifier;
    private volatile boolean limitReached = false;
    private final AgentAtomicIntegerImpl recommendedMaxCallsCounter = new AgentAtomicIntegerImpl(0);

    public ResetableCallsLimiter(String identifier, int limit, IADLogger logger) {
        this.identifier = identifier;
        this.recommendedMaxCalls = limit;
        this.logger = logger;
    }
    
    /**
     * A limit reached happens only when the counter has crossed the set limit.
     *
     * @return limit reached
     */
    public boolean isLimitReached() {
        // Once latched, later calls return true without incrementing, so the counter stops one
        // above the limit. With a limit of 3, calls one to three return false, and the fourth
        // raises the count to 4 and returns true.
        if (!limitReached) {
            int currentCount = recommendedMaxCallsCounter.incrementAndGet();
            if (currentCount > recommendedMaxCalls) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Calls limit reached for " + identifier);
                }
                limitReached = true;
            }
        }
        return limitReached;
    }

    /**
     * Zeroes the counter before clearing the latch. The limit keeps its current value.
     */
    public void reset() {
        recommendedMaxCallsCounter.set(0);
        limitReached = false;
    }

    /**
     * Does not touch the counter or an existing latch. A new limit is compared only on the next
     * call made while unlatched.
     */
    public void setUpperLimit(int recommendedMaxCalls) {
        this.recommendedMaxCalls = recommendedMaxCalls;
    }

    @Override
    public String toString() {
        return "ResetableCallsLimiter{" +
                "upperLimit=" + recommendedMaxCalls +
                ", identifier='" + identifier + '\'' +
                ", limitReached=" + limitReached +
                ", counter=" + recommendedMaxCallsCounter +
                '}';
    }
}

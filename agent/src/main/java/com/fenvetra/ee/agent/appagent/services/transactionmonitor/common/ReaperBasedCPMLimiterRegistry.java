/*
 * Keeps one resettable call limiter per identifier string and resets all of them every 60 seconds
 * from the agent's global scheduler. The first reset comes 60 seconds after construction.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;
import com.fenvetra.ee.util.javaspecific.threads.IAgentRunnable;
import com.fenvetra.ee.util.spi.AgentTimeUnit;

import java.util.Collection;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ReaperBasedCPMLimiterRegistry implements IAgentRunnable {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.ReaperBasedCPMLimiterRegistry");

    /**
     * Entries are added and never removed here, so each identifier keeps its limiter for the life
     * of the registry.
     */
    private final ADConcurrentHashMap<String, ResetableCallsLimiter> cpmLimitersByIdentifier =
            new ADConcurrentHashMap<String, ResetableCallsLimiter>();

    private static final int REAPER_INTERVAL_IN_MILLIS = 60000;

    @Inject
    public ReaperBasedCPMLimiterRegistry(IAgentSchedulerManager schedulerManager) {
        schedulerManager.getAgentGlobalScheduler().scheduleWithFixedDelay(this, REAPER_INTERVAL_IN_MILLIS, REAPER_INTERVAL_IN_MILLIS, AgentTimeUnit.MILLISECONDS);
    }

    /**
     * Returns the existing limiter for the identifier if there is one, so upperBound and logger
     * only take effect on the first call. After ("x", 100), a call with ("x", 50) gets the limiter
     * created with 100. When two threads race past the null check, putIfAbsent keeps the first
     * stored limiter and both callers receive it.
     */
    public ResetableCallsLimiter getNewCPMLimiter(String identifier, int upperBound, IADLogger logger) {
        ResetableCallsLimiter resetableCallsLimiter = cpmLimitersByIdentifier.get(identifier);
        if(resetableCallsLimiter == null) {
            resetableCallsLimiter = new ResetableCallsLimiter(identifier, upperBound, logger);
            ResetableCallsLimiter prevResetableCallsLimiter =
                    cpmLimitersByIdentifier.putIfAbsent(identifier, resetableCallsLimiter);
            if(prevResetableCallsLimiter != null) {
                return prevResetableCallsLimiter;
            }
        }
        return resetableCallsLimiter;
    }

    public void resetAllLimiters() {
        boolean debugEnabled = logger.isDebugEnabled();
        if(debugEnabled) {
            logger.debug("Resetting all CPM Counters");
        }

        Collection<ResetableCallsLimiter> callsLimiters = CollectionHelper.getAllValues(cpmLimitersByIdentifier);
        for(ResetableCallsLimiter cpmLimiter : callsLimiters) {
            cpmLimiter.reset();
            if(debugEnabled) {
                logger.debug("Reset " + cpmLimiter);
            }
        }
    }

    public void run() {
        resetAllLimiters();
    }
}

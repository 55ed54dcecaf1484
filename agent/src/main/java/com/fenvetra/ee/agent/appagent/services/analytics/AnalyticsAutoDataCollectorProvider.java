package com.fenvetra.ee.agent.appagent.services.analytics;

import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

/**
 * A provider class to hand out analytics auto data collector instances. This class, by default, will return a no-op auto data
 * collector. Calling {@link #configureCollector(IAnalyticsAutoDataCollector)} with a collector makes this provider hand out
 * that collector instead.
 */
public class AnalyticsAutoDataCollectorProvider {
    /**
     * The same instance is returned on every call; it is created on first use through
     * ProviderHelper.
     */
    public static AnalyticsAutoDataCollectorProvider getProviderInstance() {
        return ProviderHelper.PROVIDER_INSTANCE;
    }

    // ------------------------------------------------------ Constants ------------------------------------------------------
    private static final IAnalyticsAutoDataCollector NO_OP_COLLECTOR_INSTANCE = new AnalyticsNoOpAutoDataCollector();

    //-----------------------------------------------------  Instance Fields ------------------------------------------------
    private volatile IAnalyticsAutoDataCollector collectorInstance = NO_OP_COLLECTOR_INSTANCE;

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.analytics.AnalyticsAutoDataCollectorProvider");

    private AnalyticsAutoDataCollectorProvider() {
    }

    /**
     * May be a no-op collector; callers can call it without checking.
     */
    public IAnalyticsAutoDataCollector acquireAutoDataCollector() {
        return collectorInstance;
    }


    /**
     * An implementation of {@link IAnalyticsAutoDataCollector} that will not do anything when called.
     */
    public static class AnalyticsNoOpAutoDataCollector implements IAnalyticsAutoDataCollector {
        @Override
        public void collectStackTrace() {
            // this is a NoOp call
        }
    }

    /**
     * Passing null restores the no-op collector, so acquireAutoDataCollector never returns null. A
     * later call replaces any earlier collector.
     */
    public void configureCollector(IAnalyticsAutoDataCollector dataCollector) {
        if (dataCollector == null) {
            collectorInstance = NO_OP_COLLECTOR_INSTANCE;
            logger.info("Setting auto data collector to no-op collector.");
        } else {
            collectorInstance = dataCollector;
            logger.info("Setting auto data collector to new collector.");
        }
    }

    /**
     * A helper class created to provide lazy initiation on the singleton instance of {@link AnalyticsAutoDataCollectorProvider}.
     */
    private static class ProviderHelper {
        public static final AnalyticsAutoDataCollectorProvider PROVIDER_INSTANCE = new AnalyticsAutoDataCollectorProvider();
    }
}

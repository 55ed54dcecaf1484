/*
 * Reacts to information point node properties: it switches the interceptor and rate-limit loggers
 * off and on, and pushes the rate limit count and reap interval into the shared
 * InfoPointRateLimitManager. The constructor saves both loggers' levels before registering itself
 * with the config manager, so enabling logging again restores those saved levels. Out-of-range
 * numbers are logged and ignored, which leaves the manager's current setting in place.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodeProperty;
import com.fenvetra.ee.agent.appagent.kernel.config.acnp.NodePropertyListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.util.log4j.ADLevel;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

import javax.inject.Inject;
import javax.inject.Singleton;

@NodePropertyListener(id="InfoPointConfiguration")
@Singleton
public class InformationPointConfiguration {

    private static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.InfoPointConfiguration");

    private static final IADLogger interceptorLogger = ADLoggerFactory.getLogger(
            "com.fenvetra.infopoints.POJOInformationPointInterceptor");

    private static final IADLogger rateLimitLogger = ADLoggerFactory.getLogger(
            "com.fenvetra.bci.RoundRobinRateLimitManager");

    private final static String DISABLE_INFO_POINT_KEY = "disable-info-point-logger";
    private final static String INFO_POINT_RATE_LIMIT_PER_INTERVAL="info-point-rate-limit-per-second";
    private final static String INFO_POINT_RATE_LIMIT_REAP_INTERVAL_IN_SECONDS="info-point-rate-limit-reap-interval-in-seconds";

    /**
     * These defaults become the NodeProperty defaultValue strings through string concatenation,
     * for example "10" for the reap interval.
     */
    static final int INFO_POINT_RATE_LIMIT_PER_INTERVAL_DEFAULT = Integer.MAX_VALUE;
    static final int INFO_POINT_RATE_LIMIT_REAP_INTERVAL_IN_SECONDS_DEFAULT = 10;

    private final ADLevel interceptorLoggerLevel;
    private final ADLevel rateLimitLoggerLevel;
    private final InfoPointRateLimitManager rateLimiterManager;

    @Inject
    public InformationPointConfiguration(IConfigManager manager, InfoPointRateLimitManager rateLimiterManager) {
        // The levels are captured before this object registers, so the saved levels are the ones
        // in effect before any of its callbacks can switch the loggers off.
        this.interceptorLoggerLevel = interceptorLogger.getLevel();
        this.rateLimitLoggerLevel = rateLimitLogger.getLevel();

        manager.registerConfigPropertyChangeListener(this);
        this.rateLimiterManager = rateLimiterManager;
    }

    @NodeProperty(
            key=DISABLE_INFO_POINT_KEY,
            description="Disable information point logging",
            defaultValue="false"
    )
    public void setLogDisabled(boolean logDisabled) {
        logger.info("Set information point logger to " + (logDisabled ? "[disable]" : "[enable]"));
        if (logDisabled) {
            // OFF silences both loggers together; the saved levels are left untouched for the
            // later restore.
            interceptorLogger.setLevel(ADLevel.OFF);
            rateLimitLogger.setLevel(ADLevel.OFF);
        } else {
            // restore loggers to their log level
            interceptorLogger.setLevel(interceptorLoggerLevel);
            rateLimitLogger.setLevel(rateLimitLoggerLevel);
        }
    }

    @NodeProperty(
            key=INFO_POINT_RATE_LIMIT_PER_INTERVAL,
            description = "Update information point rate limit number.",
            defaultValue = ""+INFO_POINT_RATE_LIMIT_PER_INTERVAL_DEFAULT
    )
    public void setRateLimitNumber(int rateLimitNumber) {
        // Zero is accepted and passed through; only negative values, for example -1, are rejected
        // and logged.
        if(rateLimitNumber >= 0) {
            logger.info("Update information point rate limit to [" + rateLimitNumber + "] per second");
            rateLimiterManager.updateNumberOfInvocationsTillSuppression(rateLimitNumber);
        } else {
            logger.info("Invalid information point rate limit setting + ["+rateLimitNumber+"]");
        }
    }

    @NodeProperty(
            key=INFO_POINT_RATE_LIMIT_REAP_INTERVAL_IN_SECONDS,
            description = "Update information point rate limit reap interval.",
            defaultValue = ""+INFO_POINT_RATE_LIMIT_REAP_INTERVAL_IN_SECONDS_DEFAULT
    )
    public void setRateLimitInterval(int reapInterval) {
        // The interval must be at least 1 second, so 0 and negatives are rejected; the message
        // uses "second" for 1 and "seconds" for larger values.
        if(reapInterval > 0) {
            logger.info("Update information point rate limit reap interval to [" + reapInterval + "] "+(reapInterval > 1 ? "seconds" :"second"));
            // The manager reapplies the interval with reset() only when its reaping task already
            // exists.
            rateLimiterManager.updateReapingIntervalInSeconds(reapInterval);
        } else {
            logger.info("Invalid information point rate limit reap interval in seconds setting + ["+reapInterval+"]");
        }
    }
}

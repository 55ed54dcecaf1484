package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

/**
 * Result of {@link CPMLimiter#allowNextCall(long)}, telling how a call stands against the calls-per-minute limit.
 *
 */
public enum CPMLimiterResponse {
    /**
     * The call count is below the low watermark.
     */
    BELOW_LIMIT,
    /**
     * Call count is still below the limit but above the low watermark.
     * */
    ABOVE_LOW_WATERMARK, ABOVE_LIMIT;
}

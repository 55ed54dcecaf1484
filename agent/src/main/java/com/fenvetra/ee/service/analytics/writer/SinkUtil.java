package com.fenvetra.ee.service.analytics.writer;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random delays that spread the event type registration of many agents over time, so they do not
 * all reach the events service at the same moment.
 */
public final class SinkUtil {

    /** A sink writer task starts within the first 30 seconds. */
    static final int MAX_INITIAL_DELAY_MILLIS = 30 * 1000;

    /** A conflicting registration is retried after 5 to 20 seconds. */
    static final long MIN_RETRY_DELAY_MILLIS = 5 * 1000L;
    /**
     * Must stay above the minimum; nextLong with an origin not below its bound throws
     * IllegalArgumentException.
     */
    static final long MAX_RETRY_DELAY_MILLIS = 20 * 1000L;

    private SinkUtil() {
    }

    /**
     * @return a delay in [0, 30000) ms before a sink writer task first runs
     */
    public static int getRandomInitialDelayMillis() {
        // The bound is exclusive, so 30000 itself is never returned.
        return ThreadLocalRandom.current().nextInt(MAX_INITIAL_DELAY_MILLIS);
    }

    /**
     * @return a delay in [5000, 20000) ms before a conflicting registration is sent again as an update
     */
    public static long getRandomRetryDelayMillis() {
        return ThreadLocalRandom.current().nextLong(MIN_RETRY_DELAY_MILLIS, MAX_RETRY_DELAY_MILLIS);
    }
}

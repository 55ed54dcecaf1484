/*
 * Reads the agent clock in nanoseconds and turns a nanosecond duration into microseconds by
 * integer division, dropping any remainder, so 1,999 ns becomes 1.
 */
package com.fenvetra.ee.service.analytics.autodata;

import com.fenvetra.ee.util.clock.ClockUtils;

public class AnalyticsAutoDataHelper {
    private static final int MICRO_TO_NANO_MULTIPLIER = 1000;

    public long getNanoTime() {
        return ClockUtils.getNanoTime();
    }

    public long convertNanoToMicro( long nanoTime) {
        return nanoTime / MICRO_TO_NANO_MULTIPLIER;
    }
}

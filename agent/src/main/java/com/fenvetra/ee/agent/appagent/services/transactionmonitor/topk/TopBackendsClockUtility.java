package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.commonservices.timeskewhandling.spi.ControllerTimeSkewSnapshot;
import com.fenvetra.ee.util.clock.ClockUtilsHelper;

public class TopBackendsClockUtility {

    private static final long NUMBER_OF_MILLIS_IN_FIVE_MIN = 5 * 60 * 1000;
    private static final int FIVE_MINUTES = 5;

    /**
     * return the timestamp in millis of the last five-minute boundary
     */
    protected static long roundDownTimestampToLastFiveMinute(long timestamp) {
        int minute = ClockUtilsHelper.getMinute(timestamp);
        // For minute 37, remainder 2 rounds down to minute 35.
        int remainder = minute % FIVE_MINUTES;
        // Roll back by the remainder to land on the last five-minute boundary
        int minuteRounded = minute - remainder;
        return ClockUtilsHelper.getTimeInMillisMinuteRounded(timestamp, minuteRounded);
    }

    /**
     * skew is only read when adjusting, so it may be null if isAdjustForTimeSkew is false.
     */
    protected static long timeToNextFiveMinuteBoundary(long currentTime, boolean isAdjustForTimeSkew,
                                                       ControllerTimeSkewSnapshot skew) {
        // In case skew is present on the agent adjust the time according to the controller adjusted time
        currentTime = (isAdjustForTimeSkew) ? skew.adjustForSkew(currentTime) : currentTime;
        // Result lies in (0, 5 min]. For 10:07:30, rounding down gives 10:05:00, plus 5 min is
        // 10:10:00, minus now leaves 150000 ms. Exactly on a boundary it returns a full 300000 ms,
        // never zero.
        return roundDownTimestampToLastFiveMinute(currentTime) + NUMBER_OF_MILLIS_IN_FIVE_MIN - currentTime;
    }
}

package com.fenvetra.ee.util.clock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import org.junit.jupiter.api.Test;

class ClockUtilsHelperTest {

    private static long at(int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 4, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTimeInMillis();
    }

    @Test
    void minuteRoundingSetsTheMinuteAndDropsSecondsButKeepsTheHour() {
        long t = at(10, 37, 42, 123);
        assertEquals(37, ClockUtilsHelper.getMinute(t));
        assertEquals(at(10, 35, 0, 0), ClockUtilsHelper.getTimeInMillisMinuteRounded(t, 35));
        assertEquals(at(10, 0, 0, 0), ClockUtilsHelper.getTimeInMillisMinuteRounded(t, 0));
        assertEquals(at(10, 37, 0, 0), ClockUtilsHelper.getTimeInMillisMinuteRounded(t, true));
        assertEquals(t, ClockUtilsHelper.getTimeInMillisMinuteRounded(t, false));
    }
}

/*
 * Enables nanosecond metrics for HTTP exit calls through a private static flag array and ends an
 * exit call that began three seconds earlier. It then checks that the elapsed time is reported in
 * milliseconds, not nanoseconds.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.clock.ClockUtils;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

/**
 * Elapsed time of an exit call timed in nanoseconds.
 */
class CurrentExitCallTest {

    @Test
    void nanosecondExitCallLongerThanAnIntHoldsIsReportedInMilliseconds() throws Exception {
        Field field = TransactionMonitoringService.class.getDeclaredField("exitTypesEnabledForNsMetrics");
        field.setAccessible(true);
        // The static array is shared by every test in the JVM, so the old value is saved and put
        // back in the finally block.
        Object saved = field.get(null);
        boolean[] enabled = new boolean[EnumHelper.getValuesCount(TransactionExitPointType.class)];
        enabled[EnumHelper.getOrdinal(TransactionExitPointType.HTTP)] = true;
        field.set(null, enabled);
        try {
            // an HTTP exit call that started three seconds ago
            CurrentExitCall exitCall = new CurrentExitCall(null, ClockUtils.getCurrentTime() - 3000,
                    ClockUtils.getNanoTime() - 3000000000L) {
                @Override
                public TransactionExitPointType getExitType() {
                    return TransactionExitPointType.HTTP;
                }
            };
            exitCall.endExitCall();

            int elapsed = exitCall.getElapsedTime();
            assertTrue(elapsed >= 3000 && elapsed < 60000, "elapsed " + elapsed);
            assertFalse(exitCall.isTimeElapsedInNanos());
        } finally {
            field.set(null, saved);
        }
    }
}

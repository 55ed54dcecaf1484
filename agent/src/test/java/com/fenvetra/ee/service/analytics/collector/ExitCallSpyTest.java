/*
 * Feeds three fake exit calls into an ExitCallSpy and checks its two outputs: per-type time totals
 * in ExitCallStats, and an "exitCalls" JSON array appended to a builder. Calls of one type to one
 * component are merged into a single entry with a call count and an average time. Calling spy()
 * hands the entries over once and leaves the spy empty.
 */
package com.fenvetra.ee.service.analytics.collector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.IExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.spi.IErrorObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;

import org.junit.jupiter.api.Test;

class ExitCallSpyTest {

    @Test
    void callsToOneDestinationAreAggregatedAndHttpTimeCounted() {
        ExitCallSpy spy = new ExitCallSpy(ADLoggerFactory.getLogger("ExitCallSpyTest"));
        spy.accumulate(call("HTTP", "7", 10, false));
        // 30,000,000 ns counts as 30 ms, so the HTTP total is 10 + 30 = 40 and the average over
        // two calls is 20.
        spy.accumulate(call("HTTP", "7", 30_000_000, true)); // 30 ms in nanoseconds
        spy.accumulate(call("JMS", "9", 5, false));

        ExitCallStats stats = new ExitCallStats();
        spy.collectStats(stats);
        assertEquals(40, stats.getAggregateHttpTimeMilliseconds());
        assertEquals(5, stats.getAggregateJmsTimeMilliseconds());

        StringBuilder sb = new StringBuilder("{\"tier\":\"t\"");
        // The array is appended after the existing content with a leading comma. Each entry shows
        // its type, destination, counts, average and whether it is synchronous.
        spy.spy(sb);
        assertEquals("{\"tier\":\"t\",\"exitCalls\":["
                + "{\"exitCallType\":\"HTTP\",\"toComponentId\":\"7\",\"toBackendId\":null,\"numberOfCalls\":2,\"numberOfErrors\":0,\"avgResponseTimeMillis\":20,\"isSynchronous\":true},"
                + "{\"exitCallType\":\"JMS\",\"toComponentId\":\"9\",\"toBackendId\":null,\"numberOfCalls\":1,\"numberOfErrors\":0,\"avgResponseTimeMillis\":5,\"isSynchronous\":false}]",
                sb.toString());

        // spy() hands the data over once: the next transaction starts empty
        StringBuilder next = new StringBuilder("{");
        spy.spy(next);
        // After the handover nothing is appended, not even an empty array.
        assertEquals("{", next.toString());
    }

    /**
     * Elapsed time is read as milliseconds unless nanos is set. JMS calls report themselves as
     * asynchronous and all others as synchronous.
     */
    private static IExitCall call(final String type, final String componentId, final int elapsed, final boolean nanos) {
        return new IExitCall() {
            public String getComponentID() { return componentId; }
            public String getBackendCallID() { return null; }
            public boolean isComponentIsAForeignAppId() { return false; }
            public IErrorObject getErrorObject() { return null; }
            public boolean isTimeElapsedInNanos() { return nanos; }
            public int getElapsedTime() { return elapsed; }
            public String getExitPointIDInString() { return null; }
            public String getAnalyticsExitCallType() { return type; }
            public boolean isSynchronous() { return !"JMS".equals(type); }
            public boolean isDoNotResolve() { return false; }
        };
    }
}

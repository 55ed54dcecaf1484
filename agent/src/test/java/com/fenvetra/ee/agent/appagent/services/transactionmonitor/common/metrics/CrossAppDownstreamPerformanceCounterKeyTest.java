/*
 * Checks the metric name that CrossAppDownstreamPerformanceCounterKey builds for the
 * BT_METRIC_FOR_UPSTREAM_BT_ASYNC type.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppDownstreamPerformanceCounterKey.MetricType;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import org.junit.jupiter.api.Test;

/**
 * The upstream BT's metric of an async cross app call ends at the call's target.
 */
class CrossAppDownstreamPerformanceCounterKeyTest {

    @Test
    void upstreamBtAsyncMetricEndsAtTheTarget() {
        CrossAppDownstreamPerformanceCounterKey key = new CrossAppDownstreamPerformanceCounterKey("account", "5", "backend",
                TransactionExitPointType.JMS, null, BTPerformanceCounterType.CALLS_PER_MIN, "11", "21", "12", null,
                MetricType.BT_METRIC_FOR_UPSTREAM_BT_ASYNC, null, null, null);

        // The expected name is built from BT 21, component 11, exit type JMS and target 12, and it
        // ends in the Calls per Minute label. The key's "account", "5" and "backend" arguments
        // appear nowhere in it, and neither does the caller chain.
        assertEquals("Business Transaction Performance|BTs|BT:21|Component:11|Exit Call:JMS|To:12|Calls per Minute",
                key.generateMetricIdentifier().getName());
    }
}

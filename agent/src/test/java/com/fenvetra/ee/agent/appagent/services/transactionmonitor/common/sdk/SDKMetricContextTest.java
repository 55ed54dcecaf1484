package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Metrics stored by an SDK info point: one entry per name and rollup type.
 */
class SDKMetricContextTest {

    @Test
    void storingTheSameMetricAgainReplacesIt() {
        SDKMetricContext context = new SDKMetricContext();

        context.storeMetric("Orders", "SUM", 1L);
        context.storeMetric("Orders", "SUM", 2L);

        assertEquals(1, context.getMetricMap().size());
        assertEquals(Long.valueOf(2L), context.getMetricMap().values().iterator().next());
    }
}

package com.fenvetra.ee.agent.appagent.services.jmxservice;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

class CPUProcessUsagePercentHandlerTest
{
    @Test
    void samplesAreSkippedWhenTheMetricServiceRejectedTheCpuMetric()
    {
        // Every call fails as it would once the metric limit is reached.
        IMetricHandler fullMetricService = (IMetricHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { IMetricHandler.class }, (proxy, method, args) -> {
                throw new MetricOverflowException("metric limit reached");
            });
        CPUProcessUsagePercentHandler handler = new CPUProcessUsagePercentHandler(fullMetricService, new JMXMetricReporter(), 2);
        // The first sample sets the baseline. The second would produce a value, and the overflow
        // from reporting it must not escape.
        handler.updateCPUUsage(1000, 0);
        assertDoesNotThrow(() -> handler.updateCPUUsage(2000, 500000000L));
    }
}

/*
 * Counts how many times report is called between polls and returns that count as both sum and
 * count. getData resets the counter on each poll and returns null when nothing was reported.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.ILogger;

import java.util.concurrent.atomic.AtomicLong;

public class SumAggregatorListener extends AggregatorListener {
    AtomicLong sum = new AtomicLong(0);

    public SumAggregatorListener(String path, Long metricId, IMetricAggregator metricAggregator) {
        super(path, metricId, metricAggregator, MetricTimeRollupType.SUM);
    }

    public RawMetricValue getData(ILogger logger) {
        // Reading and zeroing happen in one atomic step, so a report that arrives during a poll is
        // counted in the next period.
        long value = sum.getAndSet(0);
        if (value > 0) {
            RawMetricValue rmv = new RawMetricValue();
            rmv.setSum(value);
            rmv.setCount(value);
            // For example, three reports give sum 3, count 3, min and max 1, and current 1; maxMin
            // is always 1 here because value is greater than 0.
            int maxMin = (value > 0) ? 1 : 0;
            rmv.setMax(maxMin);
            rmv.setMin(maxMin);
            rmv.setCurrent(1);
            return rmv;
        } else {
            return null;
        }
    }

    // counts occurrences; the reported value itself is ignored
    public void report(long value) {
        sum.incrementAndGet();
    }

}

/*
 * Checks that an AvgAggregatorListener's data reports the smallest and largest values as min and
 * max, first for positive values and then for all-negative ones.
 */
package com.fenvetra.ee.agent.appagent.services.transientchannel.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.AverageMetricAggregator;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.SysOutLogger;

import org.junit.jupiter.api.Test;

class AvgAggregatorListenerTest
{
    @Test
    void minAndMaxAreTheSmallestAndLargestReportedValues()
    {
        AvgAggregatorListener listener = new AvgAggregatorListener("Agent|ART", 1L, new AverageMetricAggregator());
        listener.report(5);
        listener.report(9);
        RawMetricValue positive = listener.getData(new SysOutLogger("t"));
        assertEquals(5, positive.getMin());
        assertEquals(9, positive.getMax());

        listener.report(-7);
        listener.report(-3);
        // A max of -3 shows that the earlier 5 and 9 no longer count after getData, and that a max
        // starting from 0 would be wrong for all-negative input.
        RawMetricValue negative = listener.getData(new SysOutLogger("t"));
        assertEquals(-7, negative.getMin());
        assertEquals(-3, negative.getMax());
    }
}

/*
 * Tests the registry that hands out one metric aggregator per metric name, caps how many metrics
 * it holds, and turns reports into timeslices. Callers look up an aggregator by identifier and
 * report values to it. aggregateAll then collects every aggregator's value and splits them into
 * registered metrics and still-unregistered ones. An identifier counts as registered once it
 * carries a controller id and has been passed to markRegistered. Further tests cover an alias
 * shared by two aggregators, a counter aggregator that sends only its growth, and a streaming
 * percentile estimator.
 */
package com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.RawMetrics;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricData;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;
import com.fenvetra.ee.util.logging.SysOutLogger;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * The metric registry's rules: one aggregator per name and kind, the metric limit, and the
 * split of a timeslice into registered and still-to-register metrics.
 */
class MetricAggregationTest {

    /**
     * Fixes the time rollup, cluster rollup and hole handling, so the tests vary only the name and
     * the aggregator kind.
     */
    private static AgentRawMetricIdentifier id(String name, MetricAggregatorType type) {
        return new AgentRawMetricIdentifier(name, type, MetricTimeRollupType.AVERAGE,
                MetricClusterRollupType.INDIVIDUAL, MetricHoleHandlingType.REGULAR_COUNTER);
    }

    @Test
    void sameNameGivesSameAggregatorAndOtherKindIsRefused() throws Exception {
        // The last constructor argument caps the number of metrics; 10 leaves room for every name
        // this test uses.
        AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 10);
        IMetricAggregator a = factory.safeGetAggregator(id("Agent|X", MetricAggregatorType.AVERAGE));
        assertSame(a, factory.safeGetAggregator(id("Agent|X", MetricAggregatorType.AVERAGE)));
        // Asking for an existing name with a different aggregator kind throws instead of returning
        // the existing aggregator, so a name never mixes averaging and summing.
        assertThrows(MetricReporterTypeMismatchException.class,
                () -> factory.safeGetAggregator(id("Agent|X", MetricAggregatorType.SUM)));
    }

    @Test
    void metricLimitIsEnforced() throws Exception {
        AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 2);
        factory.safeGetAggregator(id("A", MetricAggregatorType.SUM));
        factory.safeGetAggregator(id("B", MetricAggregatorType.SUM));
        // With a limit of 2, names A and B fill the registry, and the third distinct name C
        // overflows it.
        assertThrows(MetricOverflowException.class, () -> factory.safeGetAggregator(id("C", MetricAggregatorType.SUM)));
    }

    @Test
    void timesliceSplitsByRegistrationAndAveragesValues() throws Exception {
        AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 10);
        AgentRawMetricIdentifier art = id("ART", MetricAggregatorType.AVERAGE);
        factory.safeGetAggregator(art).report(10);
        factory.safeGetAggregator(art).report(30);
        factory.safeGetAggregator(id("Calls", MetricAggregatorType.SUM)).report(5);

        RawMetrics first = factory.aggregateAll(0, new SysOutLogger("t"));
        // Nothing has been marked yet, so both reported metrics land in the unregistered list.
        assertEquals(0, first.getRegisteredMetrics().length);
        assertEquals(2, first.getUnregisteredMetrics().length);
        AgentRawMetricData artData = Arrays.stream(first.getUnregisteredMetrics())
                .filter(d -> d.getMetricIdentifier().getName().equals("ART")).findFirst().get();
        RawMetricValue v = artData.getMetricValue();
        // Average of the reports 10 and 30: (10 + 30) / 2 = 20, with a count of 2, a min of 10 and
        // a max of 30.
        assertEquals(20, v.getCurrent());
        assertEquals(2, v.getCount());
        assertEquals(10, v.getMin());
        assertEquals(30, v.getMax());

        // the controller gave ART an id: its values now count as registered
        art.setId(77);
        // The identifier must already carry its controller id when it is marked; from then on,
        // ART's reports come back in the registered list.
        factory.markRegistered(Arrays.asList(artData));
        factory.safeGetAggregator(art).report(4);
        RawMetrics second = factory.aggregateAll(0, new SysOutLogger("t"));
        assertEquals(1, second.getRegisteredMetrics().length);
        assertEquals(77, second.getRegisteredMetrics()[0].getMetricIdentifier().getId());
        // The current value is 4, not (10 + 30 + 4) / 3, so the first aggregateAll started a fresh
        // timeslice and Calls, with no new report, is absent.
        assertEquals(4, second.getRegisteredMetrics()[0].getMetricValue().getCurrent());
    }

    @Test
    void aliasHeldByAnotherAggregatorStaysWithIt() throws Exception {
        AppMetricAggregatorFactory factory = new AppMetricAggregatorFactory(new SysOutLogger("t"), null, 10);
        AgentRawMetricIdentifier alias = id("Alias", MetricAggregatorType.SUM);
        // A and B both declare the same alias identifier, and the alias stays with A, the first
        // aggregator to claim it.
        IMetricAggregator a = factory.safeGetAggregator(id("A", MetricAggregatorType.SUM), new AgentRawMetricIdentifier[]{alias});
        IMetricAggregator b = factory.safeGetAggregator(id("B", MetricAggregatorType.SUM), new AgentRawMetricIdentifier[]{alias});
        a.report(1);
        b.report(2);
        RawMetrics metrics = factory.aggregateAll(0, new SysOutLogger("t"));
        // The alias appears once in the timeslice even though two aggregators name it.
        assertEquals(1, Arrays.stream(metrics.getUnregisteredMetrics())
                .filter(d -> d.getMetricIdentifier().getName().equals("Alias")).count());

        // Removing B must not take the alias away from A.
        factory.unregisterAggregator(b);
        assertSame(a, factory.getAggregator(alias));
    }

    @Test
    void foreverIncreasingSendsTheGrowth() {
        ObservationForeverIncreasingMetricAggregator agg = new ObservationForeverIncreasingMetricAggregator();
        agg.report(100);
        // The first observation only sets the baseline, so the growth is 0; the next report gives
        // 130 - 100 = 30.
        assertEquals(0, agg.aggregate().getCurrent());
        agg.report(130);
        assertEquals(30, agg.aggregate().getCurrent());
        agg.report(5); // counter restarted
        // A value below the previous one counts as a restart and is sent whole, 5, rather than the
        // negative difference 5 - 130.
        assertEquals(5, agg.aggregate().getCurrent());
    }

    @Test
    void percentileEstimateIsCloseToTheTruth() {
        com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.ExtendedPSquareAlgorithm p2 =
                new com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.percentiles.ExtendedPSquareAlgorithm(
                        new double[]{0.5, 0.95}, new SysOutLogger("t"));
        for (int i = 1; i <= 1000; i++) {
            // 7919 shares no factor with 1000, so i * 7919 mod 1000 hits each residue 0..999 once
            // for i = 1..1000, and adding 1 yields each of 1..1000 exactly once.
            p2.report((i * 7919) % 1000 + 1); // 1..1000 in scrambled order
        }
        // Indexes 0 and 1 follow the order of the quantile array, 0.5 then 0.95.
        long median = p2.getIndividualPercentileAggregator(0).aggregate().getCurrent();
        long p95 = p2.getIndividualPercentileAggregator(1).aggregate().getCurrent();
        // A tolerance of 25 around the true values of about 500 and 950 leaves room for the
        // estimator's approximation.
        assertTrue(Math.abs(median - 500) <= 25, "median " + median);
        assertTrue(Math.abs(p95 - 950) <= 25, "p95 " + p95);
        // both percentiles read: the next timeslice starts empty
        assertEquals(0, p2.getCount());
    }
}

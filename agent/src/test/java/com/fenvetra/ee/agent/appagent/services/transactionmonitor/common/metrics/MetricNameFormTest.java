/*
 * Checks the '|'-separated form of metric names in two places. One is
 * ApplicationPerformanceCounter's per-component and summary names; the other is how
 * ComponentLinkHelper renders a chain of component links.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLink;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ComponentLinkHelper;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;

import java.util.Collections;
import org.junit.jupiter.api.Test;

/**
 * Metric names separate every level of their path with '|', whether a counter appends its name to
 * the category's string itself or builds the name through a PerformanceCounter.
 */
class MetricNameFormTest {

    @Test
    void componentAndSummaryNamesSeparateEveryLevel() {
        ApplicationPerformanceCounter counter = new ApplicationPerformanceCounter(BTPerformanceCounterType.EXCEPTIONS_PER_MIN);
        // The component id 1003 forms its own level between the category path and the counter
        // label.
        assertEquals("Business Transaction Performance|Application Summary|Component:1003|Exceptions per Minute",
                counter.generateComponenetMetricIdentifier(1003)[0].getName());
        // Without a component, the summary name goes straight from the category path to the label.
        assertEquals("Business Transaction Performance|Application Summary|Exceptions per Minute",
                counter.generateMetricIdentifier().getName());
    }

    @Test
    void callChainStartsWithItsFirstComponent() {
        ComponentLink link = new ComponentLink("1003", "1004", TransactionExitPointType.HTTP);
        // A single HTTP link from 1003 to 1004 renders as three levels, starting with the caller
        // component and ending in a trailing '|'.
        assertEquals("Component:1003|Exit Call:HTTP|To:1004|",
                ComponentLinkHelper.convertToString(Collections.singletonList(link)));
    }
}

/*
 * Builds the metric identifier for one business transaction's application diagnostic data.
 * generateMetricRoot assembles a category path from the business transaction monitor name, an
 * "Application Diagnostic Data" link, a link for the diagnostic data type and ID, and a "BT" link
 * with the BT ID. generateMetricIdentifier wraps that path with the counter type's ID in a
 * PerformanceCounter and hands its string form, with the type, to MetricCounterUtil. equals and
 * hashCode cover all four final fields, so instances work as stable map or set keys.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.metrics.BusinessTransactionMetrics;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.enums.EnumHelper;

public class BTErrorADDPerformanceCounter {
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BTErrorADDPerformanceCounter");

    private final String diagnosticDataType;

    private final long diagnosticDataID;

    private final long btID;

    private final BTPerformanceCounterType type;

    public BTErrorADDPerformanceCounter(final String diagnosticDataType, final long diagnosticDataID, final long btID, final BTPerformanceCounterType counterType) {
        this.diagnosticDataType = diagnosticDataType;
        this.diagnosticDataID = diagnosticDataID;
        this.btID = btID;
        this.type = counterType;
    }

    /**
     * A new CategoryNav is built on every call, so a caller can add links to the result without
     * touching another call's path. For type "X", ID 7 and BT 42 the links added are "Application
     * Diagnostic Data", then X with "7", then "BT" with "42".
     */
    protected CategoryNav generateMetricRoot() {
        CategoryNav transactionPrefix = new CategoryNav(BusinessTransactionMetrics.MONITOR_NAME);
        transactionPrefix.addMetricLink("Application Diagnostic Data");
        transactionPrefix.addMetricLink(diagnosticDataType, String.valueOf(diagnosticDataID));
        transactionPrefix.addMetricLink("BT", String.valueOf(btID));
        return transactionPrefix;
    }

    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();

        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, BTPerformanceCounterTypeHelper.getID(type));

        // The guard skips building the concatenated message, and the counter's string form, when
        // trace logging is off.
        if (logger.isTraceEnabled()) {
            logger.trace("BT Error ADD Performance Counter Generated [" + counterString + "]");
        }

        return MetricCounterUtil.generateMetricIdentifier(counterString.getStringRepresentation(), type);
    }

    public BTPerformanceCounterType getType() {
        return type;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BTErrorADDPerformanceCounter)) return false;

        BTErrorADDPerformanceCounter that = (BTErrorADDPerformanceCounter) o;

        if (diagnosticDataID != that.diagnosticDataID) return false;
        if (btID != that.btID) return false;
        if (type != that.type) return false;
        // Null-safe comparison: two counters whose diagnostic data types are both null count as
        // equal here.
        if (diagnosticDataType != null ? !diagnosticDataType.equals(that.diagnosticDataType) : that.diagnosticDataType != null)
            return false;

        return true;
    }

    public int hashCode() {
        int result = 19;
        result = 31 * result + (diagnosticDataType != null ? diagnosticDataType.hashCode() : 0);
        // Folds the high 32 bits into the low 32 bits, so IDs that differ only in their upper half
        // still change the hash.
        result = 31 * result + (int) (diagnosticDataID ^ (diagnosticDataID >>> 32));
        result = 31 * result + (int) (btID ^ (btID >>> 32));
        result = 31 * result + EnumHelper.getHashCode(type);
        return result;
    }
}

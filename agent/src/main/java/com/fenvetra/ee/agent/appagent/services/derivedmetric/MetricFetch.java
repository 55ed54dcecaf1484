package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.appdynamics.org.w3c.dom.Element;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricUnavailableException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.string.StringOperations;

import java.lang.ref.WeakReference;

/**
 * Encapsulates a fetch expression which involves obtaining the last aggregated value for a specified metric
 *
 */

public class MetricFetch extends DerivedMetricExpression {

    /**
     * The logger specific to metric fetch expressions
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.derivedmetric.MetricFetch");
    /**
     * Shared empty reference so the aggregator is looked up on first evaluation without a null
     * check.
     */
    private static final WeakReference<IMetricAggregator> EMPTY_REF = new WeakReference<IMetricAggregator>(null);

    /**
     * The name of the metric to be fetched
     */
    private final String metricName;

    /**
     * Reference to agent aggregator factory to gain access to the handle to a metric once
     */
    private final IMetricReporterFactory aggregatorFactory;

    /**
     * Reference to agent raw metric identifier which wraps the metric name
     */
    private final AgentRawMetricIdentifier agentRawMetricIdentifier;

    /**
     * Reference to metric aggregator from which the last aggregated value will be fetched
     */
    private WeakReference<IMetricAggregator> aggregator = EMPTY_REF;

    /**
     * Static value used for test instead of regular logic if specified
     */
    private final String testStaticValue;

    /**
     * Sole constructor for this metric fetch which initializes the expression from an XML configuration representation
     *
     * @param metricNode Agent XML representation of a metric fetch
     * @param aggregatorFactory Reference to agent aggregator metric factory
     */
    public MetricFetch(Element metricNode, IMetricReporterFactory aggregatorFactory) {
        this.metricName = metricNode.getAttribute("name");
        this.aggregatorFactory = aggregatorFactory;
        this.testStaticValue = metricNode.getAttribute("test-static-value");
        // The lookup identifier always uses ADVANCED_AVERAGE with no rollup or hole handling
        // settings.
        this.agentRawMetricIdentifier = new AgentRawMetricIdentifier(metricName, MetricAggregatorType.ADVANCED_AVERAGE, null, null, null);
    }

    /**
     * Performs the resolution of this metric fetch expression
     *
     * @return last aggregated value for metric
     */
    public double evaluate() {
        // Return static test value if configured
        if (StringOperations.isNotEmpty(this.testStaticValue)) {
            // A non-empty test value short-circuits the lookup; it is parsed as a long, so
            // fractions are not supported.
            return StringOperations.safeParseLong(this.testStaticValue);
        }

        // Fetch the aggregator from the metric which is currently active
        if (aggregator.get() == null) {
            // Lookup repeats on every evaluation while the metric is unregistered or its
            // aggregator has been collected.
            synchronized (this) {
                try {
                    // The weak reference lets the aggregator be collected once the factory drops
                    // it, after which it is fetched again.
                    aggregator = new WeakReference<IMetricAggregator>(aggregatorFactory.getAggregator(agentRawMetricIdentifier));
                } catch (MetricUnavailableException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("No metric with name [" + metricName + "] registered yet.");
                    }
                }
            }
        }

        // Return the last value for the aggregator of this metric if not null
        IMetricAggregator metricAggregator = aggregator.get();
        if (metricAggregator != null) {
            return metricAggregator.getLastAggregatedValue();
        }

        // An unavailable metric contributes 0, which under divide produces infinity or NaN.
        return 0.0d;
    }

    @Override
    public String toString() {
        return "MetricFetch{" +
                "agentRawMetricIdentifier=" + agentRawMetricIdentifier +
                ", testStaticValue='" + testStaticValue + '\'' +
                '}';
    }

}

package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.util.enums.EnumHelper;

/**
 * Encapsulates the definition of a derived metric.
 *
 */

public class DerivedMetric extends DerivedMetricExpression {

    /**
     * The agent raw metric identifier defining the name and other metric properties
     */
    private AgentRawMetricIdentifier metricIdentifier;

    /**
     * Creates an instance of {@link DerivedMetric} based on XML configuration
     *
     * @see DerivedMetricExpression#DerivedMetricExpression(String, com.appdynamics.org.w3c.dom.NodeList, com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory)
     */
    public DerivedMetric(String operation, NodeList childNodes, IMetricReporterFactory aggregatorFactory, Element derivedMetric) {
        // The parent constructor parses the operand tree first, so a derived metric with no
        // operands throws before any attribute of the element is read.
        super(operation, childNodes, aggregatorFactory);
        MetricTimeRollupType timeRollup = EnumHelper.getEnum(MetricTimeRollupType.class, derivedMetric.getAttribute("time-rollup"));
        MetricClusterRollupType clusterRollupType = EnumHelper.getEnum(MetricClusterRollupType.class, derivedMetric.getAttribute("cluster-rollup"));
        MetricHoleHandlingType holdHandlingType = EnumHelper.getEnum(MetricHoleHandlingType.class, derivedMetric.getAttribute("hole-handling-type"));
        String metricName = derivedMetric.getAttribute("name");
        // Every derived metric is registered as an OBSERVATION metric whatever the operation; only
        // time rollup, cluster rollup and hole handling come from the XML attributes.
        this.metricIdentifier = new AgentRawMetricIdentifier(metricName, MetricAggregatorType.OBSERVATION, timeRollup, clusterRollupType, holdHandlingType);
    }

    /**
     * Returns the agent raw metric identifier defining the name and other metric properties
     *
     * @return agent raw metric identifier
     */
    public AgentRawMetricIdentifier getMetricIdentifier() {
        return metricIdentifier;
    }

    @Override
    public String toString() {
        return "DerivedMetric{" +
                "metricIdentifier=" + metricIdentifier +
                " super=" + super.toString() +
                '}';
    }

}

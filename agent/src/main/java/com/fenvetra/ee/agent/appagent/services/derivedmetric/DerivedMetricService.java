package com.fenvetra.ee.agent.appagent.services.derivedmetric;

import com.appdynamics.org.w3c.dom.Element;
import com.appdynamics.org.w3c.dom.Node;
import com.appdynamics.org.w3c.dom.NodeList;
import com.fenvetra.ee.agent.appagent.kernel.AgentServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentService;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentXMLServiceConfigListener;
import com.fenvetra.ee.agent.appagent.kernel.spi.IServiceContext;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfig;
import com.fenvetra.ee.agent.appagent.kernel.spi.data.IServiceConfigData;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ConfigException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStartException;
import com.fenvetra.ee.agent.appagent.kernel.spi.exception.ServiceStopException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricListener;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.RawMetricValue;

import java.util.ArrayList;
import java.util.List;

/**
 * The agent service that implements Derived Metrics.
 *
 */

public class DerivedMetricService implements IAgentService, IAgentXMLServiceConfigListener {

    /**
     * The logger specific to derived metric service
     */
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.derivedmetric.DerivedMetricService");

    /**
     * Service context injected into this agent service
     */
    private IServiceContext serviceContext;

    /**
     * List of active derived metrics
     */
    private List<DerivedMetric> derivedMetrics = new ArrayList<DerivedMetric>();

    /**
     * Aggregator factory used to register derived metrics
     */
    private IMetricReporterFactory aggregatorFactory;

    /**
     * Cached reference to derived metric configuration element
     */
    private Object configElement;

    /**
     * Returns the name of this service
     *
     * @return name of this service
     */
    public String getName() {
        return "DerivedMetricService";
    }

    /**
     * Sets the service context in this service and registers for agent XML configuration changes
     *
     * @param serviceContext Agent service context
     */
    public void setServiceContext(IServiceContext serviceContext) {
        this.serviceContext = serviceContext;
        // Registration happens here so configuration changes are delivered even before all
        // services have started.
        this.serviceContext.getKernel().getConfigManager().registerAgentXMLConfigChangeListener(getName(), this);
    }

    /**
     * Configures this service for updated agent configuration
     *
     * @param serviceConfig Derived metric service configuration
     * @throws ConfigException
     */
    public void configure(IServiceConfig serviceConfig) throws ConfigException {
        // Only the element is cached here; metrics are built later by applyConfiguration(), once
        // the aggregator factory exists.
        this.configElement = serviceConfig.getCustomConfig().getConfigElement();
    }

    /**
     * {@inheritDoc}
     */
    public void start() throws ServiceStartException {
    }

    /**
     * Notification handler for changed agent configuration
     *
     * @param serviceConfigData Derived metric service configuration
     */
    public void serviceConfigChanged(IServiceConfigData serviceConfigData) {
        try {
            // The new element is kept even if applying it fails, so the next allServicesStarted()
            // or change retries with it.
            configElement = serviceConfigData.getConfigElement();
            applyConfiguration();
        } catch (Exception e) {
            logger.error("Cannot apply changed derived metric configuration", e);
        }
    }

    /**
     * Processes agent configuration and converts XML representation to derived metric configuration
     *
     * @param root Root node of agent configuration XML
     * @return List of derived metrics AWR representation from agent configuration XML
     */
    public List<DerivedMetric> parseConfiguration(Element root) {
        NodeList nodeList = root.getChildNodes();
        List<DerivedMetric> expressions = new ArrayList<DerivedMetric>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            // Only direct derived-metric children of the root are read; other elements are
            // ignored.
            if (node instanceof Element && ((Element) node).getTagName().equals("derived-metric")) {
                expressions.add(parseDerivedMetric((Element) node));
            }
        }
        return expressions;
    }

    /**
     * Converts an individual derived metric from its agent XML representation to a derived metric AWR representation
     *
     * @param node XML node representing an individual derived metric
     * @return Derived metric AWR representation
     */
    public DerivedMetric parseDerivedMetric(Element node) {
        NodeList childNodes = node.getChildNodes();
        for (int j = 0; j < childNodes.getLength(); j++) {
            Node operationNode = childNodes.item(j);
            if (operationNode instanceof Element) {
                // Only the first child element is taken as the operation; later sibling elements
                // under the same derived-metric are ignored.
                return new DerivedMetric(((Element) operationNode).getTagName(), operationNode.getChildNodes(), aggregatorFactory, node);
            }
        }
        // One malformed derived-metric aborts parsing of the whole configuration.
        throw new RuntimeException("Cannot find any operation under derived-metric node");
    }

    /**
     * Notification handler for when all services in the agent have started
     */
    public void allServicesStarted() {
        try {
            // The factory only becomes available once all services have started, so until then
            // applyConfiguration() only logs an error.
            aggregatorFactory = ((AgentServiceContext) serviceContext).getMetricHandler().getAggregatorFactory();
            applyConfiguration();
        } catch (Exception e) {
            logger.error("Cannot configure derived metric service", e);
        }
    }

    /**
     * Applies the new configuration for a derived metric.
     *
     * Additions, removals and updates of derived metrics are automatically handled.
     */
    private void applyConfiguration() {
        if (aggregatorFactory != null) {
            if (derivedMetrics != null) {
                for (DerivedMetric derivedMetric : derivedMetrics) {
                    // Every previously registered metric is unregistered before parsing, so
                    // removed or renamed metrics stop reporting.
                    aggregatorFactory.unregisterDerivedAggregator(derivedMetric.getMetricIdentifier());
                }
                // Set to null before parsing so that a parse failure leaves no stale list to
                // unregister twice.
                derivedMetrics = null;
            }
            if (configElement instanceof Element) {
                Element root = (Element) configElement;
                derivedMetrics = parseConfiguration(root);
                for (final DerivedMetric derivedMetric : derivedMetrics) {
                    // Each derived metric gets an aggregator whose report calls are no-ops; its
                    // value is computed only when aggregated.
                    aggregatorFactory.registerDerivedAggregator(derivedMetric.getMetricIdentifier(), new IMetricAggregator() {
                        public void setMetricListener(IMetricListener listener) {
                        }

                        public void report(long value) {

                        }

                        public void report(long value, long count, long min, long max) {
                        }

                        public MetricAggregatorType getType() {
                            return MetricAggregatorType.SUM;
                        }

                        public RawMetricValue aggregate() {
                            long value = 0;
                            try {
                                // The double result is truncated toward zero, so 2.9 reports 2 and
                                // -2.9 reports -2; NaN becomes 0.
                                value = (long) derivedMetric.evaluate();
                            } catch (Exception e) {
                                // On failure the metric still reports 0 for this interval.
                                logger.error("Error evaluating derived metric: " + derivedMetric);
                            }
                            // A single observation with count 1 and min, max and sum all equal to
                            // the value.
                            return new RawMetricValue(value, 1, value, value, value);
                        }

                        public void report(long value, boolean backgroundOK) {
                        }

                        public void reportBypassBackgroundProcessing(long value) {
                        }

                        public long getLastAggregatedValue() {
                            return 0;
                        }

                        public void resetLastAggregateValue() {
                        }

                        public boolean isChanged() {
                            // Always reported as changed so a value is sent every interval.
                            return true;
                        }

                        public void flushMetricsForCurrentThread() {
                        }
                    });
                    logger.info("Derived metric: " + derivedMetric);
                }
            }
        } else {
            logger.error("Cannot find aggregator factory");
        }
    }

    /**
     * Notification handler for when the agent is being shutdown
     */
    public void stop() throws ServiceStopException {
    }

    /**
     * Notification handler for hot disable request
     */
    public void hotDisable() {
    }

    /**
     * Notification handler for hot enable request
     */
    public void hotEnable() {
    }
}

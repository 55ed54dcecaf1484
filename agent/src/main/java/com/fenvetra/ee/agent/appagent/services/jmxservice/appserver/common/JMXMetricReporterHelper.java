/*
 * Builds and caches performance counters for JMX attributes, reports their values through the
 * metric handler, and releases them when an attribute definition is dropped. getCounter returns
 * the cached counter for a category, instance and counter triple, or creates one under a
 * configured cap and records its cache key on the attribute definition. reportCounter gets a
 * reporter using that definition's rollup settings and records the metric identifier on the
 * definition. deleteMetric later uses both recorded sets to unregister aggregators, decrement the
 * running count and evict cache entries. hotDisable empties the cache and hotEnable forces the
 * name prefix to be rebuilt.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.appserver.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.jmxservice.JMXServiceConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporter;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.InvalidMetricTypeException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryLink;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/** Creates, caches and reports JMX metric counters */
@Singleton
public class JMXMetricReporterHelper implements IJMXReporterHelper {
    private IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.JMX.JMXMetricReporterHelper");
    private final MetricHandler metricService;
    private final JMXServiceConfig jmxServiceConfig;
    /**
     * Built lazily on the first new counter as Server, then Component with the component id, then
     * JMX; each new counter path starts from a clone of it.
     */
    private CategoryNav jmxMetricPrefix;
    /**
     * Counts counters created by getCounter and is compared against the configured maximum;
     * deleteMetric lowers it once per recorded metric identifier.
     */
    private int totalNoOfMetricsGeneratedSoFar = 0;
    /**
     * Entries leave this cache only through deleteMetric or hotDisable.
     */
    private ConcurrentMap<JMXCounterCacheKey, PerformanceCounter> jmxCounters = new ConcurrentHashMap<JMXCounterCacheKey, PerformanceCounter>();

    @Inject
    public JMXMetricReporterHelper(MetricHandler metricService, JMXServiceConfig jmxServiceConfig) {
        this.metricService = metricService;
        this.jmxServiceConfig = jmxServiceConfig;
    }

    @Override
    public PerformanceCounter getCounter(String categoryString, String instanceName, String counterName, JMXAttributeDefinitionDO jmxAttributeDefinitionDO) throws JMXMetricLimitExceededException {
        JMXCounterCacheKey cacheKey = new JMXCounterCacheKey(categoryString, instanceName, counterName);
        PerformanceCounter counter = jmxCounters.get(cacheKey);
        // Only used when an instance name is present.
        StringBuilder tempBuf = new StringBuilder(64);

        // A cache hit returns before the limit check, so looking up an existing counter never
        // consumes or trips the cap.
        if (counter != null)
            return counter;

        // check to see if the max # of jmx metrics to report has been reached
        if (totalNoOfMetricsGeneratedSoFar >= jmxServiceConfig.getMaxJMXMetricToReport()) {
            // With a maximum of 5 and 5 counters already created, the sixth new triple throws
            // here, while the five cached triples are still returned above.
            throw new JMXMetricLimitExceededException("Maximum JMX Metric limit of [" + jmxServiceConfig.getMaxJMXMetricToReport() +
                    "] reached. Any remaining JMX metrics will not be created and reported.");
        }

        // Counted before the counter is built, so the count covers every key that will be cached
        // below.
        totalNoOfMetricsGeneratedSoFar++;

        if (jmxMetricPrefix == null) {
            jmxMetricPrefix = new CategoryNav("Server");
            jmxMetricPrefix.addMetricLink("Component", TransactionMonitoringService.getComponentIDString());
            jmxMetricPrefix.addMetricLink("JMX");
        }
        // Cloned so the links added below do not alter the shared prefix used by later counters.
        CategoryNav nav = jmxMetricPrefix.cloneNav();
        if (instanceName != null) {
            // The instance name is joined to the category with a colon before parsing, so it is
            // parsed as part of the category text rather than added as a separate link.
            for (CategoryLink c : CategoryLink.parseLinks(tempBuf.append(categoryString).append(":").append(instanceName).toString()))
                nav.addMetricLink(c);
        } else {
            for (CategoryLink c : CategoryLink.parseLinks(categoryString))
                nav.addMetricLink(c);
        }
        counter = new PerformanceCounter(nav, counterName);

        if(logger.isDebugEnabled())
            logger.debug("Caching JMX Metric Counter [" + counter + "]");

        jmxCounters.put(cacheKey, counter);
        // hold a reference to all pfm counters specific to this JMX Attribute, so that it can be removed later when the jmx attribute definition itself is released
        jmxAttributeDefinitionDO.addCachedCounterKey(cacheKey);
        return counter;
    }

    @Override
    public void reportCounter(PerformanceCounter counter, JMXAttributeDefinitionDO counterMapping, long value) {
        // The counter's string form serves both as the reporter lookup name and as the identifier
        // stored for later unregistering.
        String rawMetricName = counter.getStringRepresentation();
        try {
            // get the metric reporter specifying the rollup context for the metric
            MetricAggregatorType aggregatorType = counterMapping.getCounterType();
            MetricTimeRollupType timeRollupType = counterMapping.getTimeRollupType();
            MetricClusterRollupType clusterRollupType = counterMapping.getClusterRollupType();
            MetricHoleHandlingType holeHandlingType = counterMapping.getHoleFillType();

            IMetricReporter metricReporter = this.metricService.getMetricReporter(rawMetricName, aggregatorType, timeRollupType, clusterRollupType, holeHandlingType);
            // Added only after the reporter was obtained, so if getMetricReporter throws, no
            // identifier is recorded and deleteMetric will not unregister or decrement for this
            // call.
            counterMapping.addMetricIdentifier(new AgentRawMetricIdentifier(rawMetricName, aggregatorType, timeRollupType, clusterRollupType, holeHandlingType));
            metricReporter.report(value);
            if(logger.isDebugEnabled())
                logger.debug("Reported metric for [" + rawMetricName + "], value [" + value + "]");
        } catch (InvalidMetricTypeException e) {
            logger.warn("Invalid Metric Type for metric [" + rawMetricName + "]", e);
        } catch (MetricReporterTypeMismatchException e) {
            logger.warn("Metric Reporter type mismatch for metric [" + rawMetricName + "]", e);
        } catch (MetricOverflowException e) {
            logger.warn("Metric Size exceeded, could not create reporter for [" + rawMetricName + "]", e);
        }
    }

    @Override
    public void deleteMetric(JMXAttributeDefinitionDO jmxAttributeDefinitionDO) {
        // remove all related metrics
        for (AgentRawMetricIdentifier metricIdentifier : jmxAttributeDefinitionDO.getMetricIdentifiers().keySet()) {
            // delete from MetricAggregatorFactory
            this.metricService.getAggregatorFactory().unregisterAggregator(metricIdentifier);
            if(logger.isDebugEnabled())
                logger.debug("Unregistered metric identifier [" + metricIdentifier + "]");

            // adjust no of jmx metrics
            totalNoOfMetricsGeneratedSoFar--;
        }
        // Cleared after unregistering so a repeated deleteMetric on the same definition does not
        // unregister or decrement the count a second time.
        jmxAttributeDefinitionDO.clearMetricIdentifiers();

        // remove entries from jmx counter map, associated with the jmx attribute being purged
        for (JMXCounterCacheKey counterKey : jmxAttributeDefinitionDO.getCachedCounterKeys()) {
            // Once removed, the next getCounter for this triple builds a fresh counter and counts
            // it against the cap again.
            jmxCounters.remove(counterKey);
            if(logger.isDebugEnabled())
                logger.debug("Removing JMXCounterKey [" + counterKey + "]");
        }
        // Cleared for the same reason as the identifiers, so a repeated call finds nothing to
        // evict.
        jmxAttributeDefinitionDO.clearCachedCounterKeys();
    }

    /**
     * Empties only the counter cache; the running count and the prefix are left as they are.
     */
    public void hotDisable() {
        this.jmxCounters.clear();
    }

    /**
     * Nulling the prefix makes the next new counter rebuild it, reading the component id again.
     */
    public void hotEnable() {
        this.jmxMetricPrefix = null;
    }

    /** Encapsulates a JMX performance counter cache key */
    public class JMXCounterCacheKey {
        String categoryString;
        String instanceName;
        String counterName;

        /**
         * Instances come only from getCounter, which passes its arguments through unchanged.
         */
        JMXCounterCacheKey(String categoryString, String instanceName, String counterName) {
            this.categoryString = categoryString;
            this.instanceName = instanceName;
            this.counterName = counterName;
        }

        /**
         * categoryString and counterName are dereferenced without a null check, so a key holding
         * null in either throws NullPointerException here; a null instanceName equals only another
         * null instanceName.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            JMXCounterCacheKey that = (JMXCounterCacheKey) o;

            if (!categoryString.equals(that.categoryString)) return false;
            if (!counterName.equals(that.counterName)) return false;
            if (instanceName != null ? !instanceName.equals(that.instanceName) : that.instanceName != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields equals compares, with a null instance name contributing
            // 0, so equal keys always share a hash.
            int result = categoryString.hashCode();
            result = 31 * result + (instanceName != null ? instanceName.hashCode() : 0);
            result = 31 * result + counterName.hashCode();
            return result;
        }
    }
}

package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import com.fenvetra.ee.agent.appagent.services.resources.spi.IResource;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.TransactionExitPointType;
import com.fenvetra.ee.util.enums.EnumHelper;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.concurrent.ConcurrentMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance holds aggregators for all resources, so every method must tolerate concurrent
 * callers.
 */
@Singleton
public class ResourceMetricsHolder {

    /** Logger for this class. */
    private static final IADLogger logger =
            ADLoggerFactory.getLogger("com.fenvetra.tm.ResourceMetricsHolder");

    /**
     * We collect metrics as follows:
     * resource object ==> ( metrics name ==> metrics object )
     */
    private final ConcurrentMap<IResource, ConcurrentMap<String, IMetricAggregator>> mapOfResourceNameToTimeAggregators
            = new ADConcurrentHashMap<IResource, ConcurrentMap<String, IMetricAggregator>>();

    @Inject
    public ResourceMetricsHolder() {
    }


    /**
     * Finds or creates the aggregator for this resource and metric type, then reports the time to
     * it. A null resource throws before the try block, when toString or the map lookup is reached.
     */
    void reportResourceMetric(IResource resource, String metricType, String compId,
                              TransactionExitPointType exitPointType,
                              String asyncActivityAddId, long time, IResourceMetricAggregatorFactory metricAggregatorFactory) {

        if (logger.isTraceEnabled()) {
            logger.trace(String.format(
                    "reportResourceMetric() called for resource=\"%s\" metricType=\"%s\" exitPointType=%s time=%d",
                    resource.toString(),
                    metricType != null ? metricType : "null",
                    exitPointType != null ? EnumHelper.getName(exitPointType, exitPointType) : "null",
                    time));
        }

        // Acquire the Name- to time metrics metrics mapping for the resource
        ConcurrentMap<String, IMetricAggregator> mapForResource = mapOfResourceNameToTimeAggregators
                .get(resource);

        // putIfAbsent lets concurrent first calls for the same resource settle on a single inner
        // map instead of overwriting each other.
        if (mapForResource == null) {
            // Try to obtain the time metrics metrics mapping for the resource

            mapForResource = new ADConcurrentHashMap<String, IMetricAggregator>();

            ConcurrentMap<String, IMetricAggregator> oldMapForResource =
                    mapOfResourceNameToTimeAggregators.putIfAbsent(resource, mapForResource);

            if (oldMapForResource != null) {
                // Use the value we obtained from the map rather than our initialized collection
                mapForResource = oldMapForResource;
            }
        }

        // We now have the Resource -> Metric  mapping for the resource
        try {
            // Find the metric that corresponds to the resource and metric name
            IMetricAggregator aggregator = mapForResource.get(metricType);

            // Two threads may each create an aggregator here; only the one stored by putIfAbsent
            // is used. The factory call must therefore tolerate creating a duplicate that is then
            // discarded.
            if (aggregator == null) {
                // We never encountered this pair of resource and metrics .
                // We will create an aggregator now.

                aggregator = metricAggregatorFactory.createAggregator(resource, metricType, compId,
                        exitPointType, asyncActivityAddId);

                // We will attempt to retrieve the existing metrics for this pair of resource and metric by putting the
                // new value atomically.
                final IMetricAggregator oldAggregator = mapForResource.putIfAbsent(metricType, aggregator);
                if (oldAggregator != null) {
                    // Use the aggregator that we successfully obtained from the <metricName, Metrics> mapping.

                    // It is expected that our aggregator that we created
                    // will get reclaimed by the garbage collector.

                    aggregator = oldAggregator;
                }
            }

            // We now have the aggregator for the resource
            // Attempt to report the metric
            aggregator.report(time);
        } catch (Exception e) {
            // Failures are logged rather than rethrown, so a reporting error never reaches the
            // caller.
            logger.error(String.format("\"%s\" caught attempting to report resource metric \"%s\" for resource \"%s\"",
                    e.toString(), metricType, resource.getName()), e);
        }
    }
}

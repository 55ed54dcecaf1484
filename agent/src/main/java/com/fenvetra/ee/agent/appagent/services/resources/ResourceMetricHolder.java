/*
 * Holds the metric aggregators for one resource: two fixed counters (wait time and completed
 * requests) and a map, filled on demand, of "Time Owning Resource" aggregators keyed by BT id. The
 * fixed aggregators are built lazily on the first increment call, using double-checked locking on
 * the volatile flags. Each metric name is a "Server" category path with the component id from
 * ResourceMetricHome and the resource name. When the resource has no name, no identifiers are
 * built, the slots stay null and increments are dropped. The index constants select entries in the
 * parallel static arrays, and subclasses can override the protected builders.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.IMetricReporterFactory;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricOverflowException;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricReporterTypeMismatchException;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;
import com.fenvetra.ee.util.javaspecific.collections.ADConcurrentHashMap;

import java.util.Map;
import java.util.concurrent.ConcurrentMap;

class ResourceMetricHolder
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ResourceMetricHolder");

    /**
     * Written once under the lock and only then marked initialized. The volatile write lets
     * readers in increment see a fully filled array.
     */
    private volatile IMetricAggregator[] aggregators;
    /**
     * Once true it is never reset, so slots that were left null because the resource had no name
     * at first use are not rebuilt later.
     */
    private volatile boolean allAggregatorsInitialized;
    /**
     * Sticky failure flag: after one failed creation, initAggregators stops retrying and increment
     * becomes a no-op.
     */
    private volatile boolean errorInitializingAggregators;

    /**
     * These initializers run before NUM_AGGR and the index fields are declared in source, which
     * works only because those are compile-time int constants inlined here. Turning them into
     * computed values would make the arrays size 0.
     */
    private static final String[] METRIC_DESCRIPTIONS = createMetricDescriptions();
    private static final MetricAggregatorType[] AGGREGATOR_TYPE = getAggregatorTypes();
    private static final MetricTimeRollupType[] ROLLUP_TYPES = getRollupTypes();
    private static final MetricClusterRollupType[] CLUSTER_ROLLUP_TYPES = getClusterRollupTypes();
    private static final MetricHoleHandlingType[] HOLE_HANDLING_TYPES = getHoleHandlingTypes();

    public static final int AGGR_INDEX_WAIT_TIME = 0;
    public static final int AGGR_INDEX_NUM_REQUESTS_COMPLETED = 1;

    protected static final int NUM_AGGR = 2;

    private static String[] createMetricDescriptions()
    {
        String[] returnStringArray = new String[NUM_AGGR];
        returnStringArray[AGGR_INDEX_WAIT_TIME] = "Time Waiting For Resource";
        returnStringArray[AGGR_INDEX_NUM_REQUESTS_COMPLETED] = "Number Requests Completed";
        return returnStringArray;
    }

    private static MetricAggregatorType[] getAggregatorTypes()
    {
        MetricAggregatorType[] returnObject = new MetricAggregatorType[NUM_AGGR];
        returnObject[AGGR_INDEX_WAIT_TIME] = MetricAggregatorType.SUM;
        returnObject[AGGR_INDEX_NUM_REQUESTS_COMPLETED] = MetricAggregatorType.SUM;
        return returnObject;
    }

    private static MetricTimeRollupType[] getRollupTypes()
    {
        MetricTimeRollupType[] returnObject = new MetricTimeRollupType[NUM_AGGR];
        returnObject[AGGR_INDEX_WAIT_TIME] = MetricTimeRollupType.SUM;
        returnObject[AGGR_INDEX_NUM_REQUESTS_COMPLETED] = MetricTimeRollupType.SUM;
        return returnObject;
    }

    private static MetricHoleHandlingType[] getHoleHandlingTypes()
    {
        MetricHoleHandlingType[] returnObject = new MetricHoleHandlingType[NUM_AGGR];
        returnObject[AGGR_INDEX_WAIT_TIME] = MetricHoleHandlingType.REGULAR_COUNTER;
        returnObject[AGGR_INDEX_NUM_REQUESTS_COMPLETED] = MetricHoleHandlingType.REGULAR_COUNTER;
        return returnObject;
    }

    private static MetricClusterRollupType[] getClusterRollupTypes()
    {
        MetricClusterRollupType[] returnObject = new MetricClusterRollupType[NUM_AGGR];
        returnObject[AGGR_INDEX_WAIT_TIME] = MetricClusterRollupType.COLLECTIVE;
        returnObject[AGGR_INDEX_NUM_REQUESTS_COMPLETED] = MetricClusterRollupType.COLLECTIVE;
        return returnObject;
    }

    /**
     * Its name decides whether any metric identifiers can be built (see getBaseMetricPrefix).
     */
    private final AResource resource;
    private final IMetricHandler metricHandler;
    private final ResourceMetricHome resourceMetricHome;
    /**
     * Gains one entry per distinct positive BT id and is never pruned in this class.
     */
    private final ConcurrentMap<Long, IMetricAggregator> mapBTIdToMetricAggrForTimeUsed;


    ResourceMetricHolder(AResource resource, IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome)
    {
        this.resource = resource;
        this.metricHandler = metricHandler;
        this.resourceMetricHome = resourceMetricHome;
        this.mapBTIdToMetricAggrForTimeUsed = new ADConcurrentHashMap<Long, IMetricAggregator>();
    }

    /**
     * Returns false only after a creation failure. A true result does not promise non-null slots,
     * so increment still checks each slot.
     */
    private boolean initAggregators()
    {
        if (!allAggregatorsInitialized)
        {
            if (!errorInitializingAggregators)
            {
                synchronized (this)
                {
                    // The second check under the lock stops two threads that both passed the
                    // unlocked checks from creating the array twice.
                    if (!allAggregatorsInitialized)
                    {
                        if (!errorInitializingAggregators)
                        {
                            try
                            {
                                aggregators = createMetricArray();
                                allAggregatorsInitialized = true;
                            }
                            catch(Exception e)
                            {
                                logger.error(String.format("Exception \"%s\" caught initializing ResourceMetricHolder", e.toString()), e);
                                // Both flags are set so that no later call enters the lock again.
                                allAggregatorsInitialized = false;
                                errorInitializingAggregators = true;
                            }
                        }
                    }
                }
            }
        }

        return !errorInitializingAggregators;
    }

    /**
     * Slot i gets the aggregator for identifier i. A null identifier leaves its slot null instead
     * of failing, and any exception from the factory aborts the whole array.
     */
    protected IMetricAggregator[] createMetricArray()
            throws MetricReporterTypeMismatchException, MetricOverflowException
    {
        IMetricAggregator[] aggregatorArray = this.createAggregatorArray();

        for (int i=0; i < aggregatorArray.length; i++)
        {
            AgentRawMetricIdentifier metricId = this.generateMetricIdentifier(i);

            if (metricId != null)
            {
                aggregatorArray[i] = metricHandler.getAggregatorFactory().safeGetAggregator(metricId);
                logger.traceParams("Metric id: {} is created for {}", new Object[]{metricId.toString(), this.getID(i)});
            }
        }

        return aggregatorArray;
    }

    /**
     * Example: index 0 names the counter "Time Waiting For Resource" under the Server, Component
     * and Resource prefix, with SUM aggregation from the static tables.
     */
    protected AgentRawMetricIdentifier generateMetricIdentifier(int index)
    {
        AgentRawMetricIdentifier returnObject = null;

        CategoryNav metricPrefix = this.getBaseMetricPrefix();
        if (metricPrefix != null)
        {
            PerformanceCounter counterString = new PerformanceCounter(metricPrefix, this.getID(index));
            returnObject = this.generateMetricIdentifier(counterString.getStringRepresentation(), index);
        }

        return returnObject;
    }

    /**
     * Uses the same SUM, SUM, COLLECTIVE, REGULAR_COUNTER types as both fixed metrics, but
     * hard-coded instead of read from the tables.
     */
    protected AgentRawMetricIdentifier generateMetricIdForUseByBT(long btID)
    {
        AgentRawMetricIdentifier returnObject = null;
        CategoryNav metricPrefix = this.generateMetricRootForBTUsage(btID);
        if (metricPrefix != null) {
            PerformanceCounter counterString = new PerformanceCounter(metricPrefix, "Time Owning Resource");
            returnObject = new AgentRawMetricIdentifier(counterString.getStringRepresentation(),
                                                        MetricAggregatorType.SUM,
                                                        MetricTimeRollupType.SUM,
                                                        MetricClusterRollupType.COLLECTIVE,
                                                        MetricHoleHandlingType.REGULAR_COUNTER);
        }
        return returnObject;
    }

    /**
     * Adding the link is harmless to other callers because getBaseMetricPrefix builds a new
     * CategoryNav on every call. For btId 42 the path gains "Owning BT" with value "42".
     */
    protected CategoryNav generateMetricRootForBTUsage(long btId) {
            CategoryNav metricPrefix = this.getBaseMetricPrefix();
            metricPrefix.addMetricLink("Owning BT", Long.toString(btId));
            return metricPrefix;
    }

    /**
     * Final, so every metric of every subclass shares this root. It returns null while the
     * resource name is null.
     */
    protected final CategoryNav getBaseMetricPrefix()
    {
        CategoryNav returnObject = null;

        if (resource.getName() != null) {
            returnObject = new CategoryNav("Server");
            returnObject.addMetricLink("Component", resourceMetricHome.getComponentId());
            returnObject.addMetricLink("Resource", resource.getName());
        }

        return returnObject;
    }

    protected String getID(int index)
    {
        return METRIC_DESCRIPTIONS[index];
    }


    protected AgentRawMetricIdentifier generateMetricIdentifier(String metricName, int metricIndex)
    {
        MetricAggregatorType aggregatorType = this.getMetricAggregatorType(metricIndex);
        MetricTimeRollupType timeRollupType = this.getMetricTypeRollupType(metricIndex);
        MetricClusterRollupType clusterRollupType = this.getMetricClusterRollupType(metricIndex);
        MetricHoleHandlingType holeType = this.getMetricHoleHandlingType(metricIndex);

        return new AgentRawMetricIdentifier(metricName, aggregatorType, timeRollupType, clusterRollupType, holeType);
    }

    protected MetricAggregatorType getMetricAggregatorType(int metricIndex)
    {
        return AGGREGATOR_TYPE[metricIndex];
    }

    protected MetricTimeRollupType getMetricTypeRollupType(int metricIndex)
    {
        return ROLLUP_TYPES[metricIndex];
    }

    protected MetricClusterRollupType getMetricClusterRollupType(int metricIndex)
    {
        return CLUSTER_ROLLUP_TYPES[metricIndex];
    }


    protected MetricHoleHandlingType getMetricHoleHandlingType(int metricIndex)
    {
        return HOLE_HANDLING_TYPES[metricIndex];
    }

    protected IMetricAggregator[] createAggregatorArray()
    {
        return new IMetricAggregator[NUM_AGGR];
    }

    /**
     * metricIndex must be a valid slot (0 or 1 here) or the array access throws. Reports are
     * silently dropped while init has failed or the slot is null.
     */
    void increment(int metricIndex, long value)
    {
        if (this.initAggregators() && aggregators != null && aggregators[metricIndex] != null)
        {
            aggregators[metricIndex].report(value);
        }
    }

    // Reports the time the resource was owned, under a per-BT "Owning BT" metric below the resource's category.
    void incrementResourceUsedByBT(long btId, long timeUsed){
        // Ids of zero or below are ignored, so no metric or map entry is created for them.
        if (btId <= 0) {
            return;
        }
        Long btIdKey = btId;
        IMetricAggregator aggregator = mapBTIdToMetricAggrForTimeUsed.get(btIdKey);
        AgentRawMetricIdentifier metricId = null;
        try {
            if(null == aggregator)
            {
                metricId = this.generateMetricIdForUseByBT(btId);
                IMetricReporterFactory aggregatorFactory = metricHandler.getAggregatorFactory();
                aggregator = aggregatorFactory.safeGetAggregator(metricId);
                // Two threads can each build an aggregator for a new id. putIfAbsent keeps the
                // first one, and the loser reports into that one so that all time for one id goes
                // to one aggregator.
                IMetricAggregator oldAggregator = mapBTIdToMetricAggrForTimeUsed.putIfAbsent(btIdKey, aggregator);
                if(null != oldAggregator) {
                    aggregator = oldAggregator;
                }
            }
            aggregator.report(timeUsed);
        } catch (Exception e) {
            // metricId is still null when the cached aggregator was used, hence the "unknown"
            // label.
            logger.error(String.format("Exception \"%s\" caught initializing metric \"%s\"", e.toString(), metricId != null ? metricId.getName() : "unknown"), e);
        }
    }

    // Callers should never modify the map returned.
    protected Map<Long, IMetricAggregator> getBTIdToMetricAggregatorMap(){
        return mapBTIdToMetricAggrForTimeUsed;
    }

}

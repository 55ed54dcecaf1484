/*
 * Describes the metrics of one resource-utilization holder: indexes 0 and 1 come from
 * ResourceMetricHolder, and this subclass appends one more metric, a summed time owning the
 * resource, at index 2. Each per-index lookup sends indexes below 2 to the superclass and maps
 * index 2 to slot 0 of its own one-entry static arrays, which are built once when the class loads.
 * The aggregator array it creates is sized to hold all three metrics.
 */
package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.commonservices.metricgeneration.aggregation.boot.IMetricAggregator;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

/**
 * One per resource utilized metric
 */
class ResourcePoolMetricHolder extends ResourceMetricHolder
{
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Static Fields.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.resource.ResourcePoolMetricHolder");

    /**
     * Position of the held-time metric within this class's own arrays, before the offset of 2 is
     * added.
     */
    private static final int AGGR_INDEX_RESOURCE_HELD_TIME_RELATIVE = 0;

    /**
     * Every static array below must have exactly this many entries, in the same order.
     */
    protected static final int NUM_AGGR = 1; // Number of metrics added by this holder

    // The first two metric indexes are handled by the superclass
    public static final int AGGR_INDEX_RESOURCE_HELD_TIME = AGGR_INDEX_RESOURCE_HELD_TIME_RELATIVE + 2;
    /**
     * 1 + 2 = 3 aggregator slots: two for the superclass metrics plus this holder's one.
     */
    protected static final int NUM_AGGR_TOTAL = NUM_AGGR + 2;

    /**
     * These are the metric names. Kept during initialization time.
     * They do not vary after initialization.
     */
    private static final String[] METRIC_DESCRIPTIONS = createMetricDescriptions();

    /**
     * The way the Metric Aggregator should handle the metrics.
     */
    private static final MetricAggregatorType[] AGGREGATOR_TYPE = getAggregatorTypes();

    /**
     * The way that the time based rollup should occur.
     */
    private static final MetricTimeRollupType[] ROLLUP_TYPES = getRollupTypes();

    /**
     * Cluster rollup and hole handling entries line up by position with METRIC_DESCRIPTIONS, so
     * adding a metric means extending all five arrays at the same slot.
     */
    private static final MetricClusterRollupType[] CLUSTER_ROLLUP_TYPES = getClusterRollupTypes();

    private static final MetricHoleHandlingType[] HOLE_HANDLING_TYPES = getHoleHandlingTypes();

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Private Init Methods.  These are only called by the static field initializers above.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////


    private static String[] createMetricDescriptions()
    {
        // Array length must equal NUM_AGGR; a metric added here without matching entries in the
        // other arrays makes their lookups throw ArrayIndexOutOfBoundsException.
        String[] returnStringArray = new String[1];
        returnStringArray[0] = "Time Owning Resource";
        return returnStringArray;
    }

    private static MetricAggregatorType[] getAggregatorTypes()
    {
        MetricAggregatorType[] returnObject = new MetricAggregatorType[1];
        returnObject[0] = MetricAggregatorType.SUM;
        return returnObject;
    }

    private static MetricTimeRollupType[] getRollupTypes()
    {
        MetricTimeRollupType[] returnObject = new MetricTimeRollupType[1];
        returnObject[0] = MetricTimeRollupType.SUM;
        return returnObject;
    }

    private static MetricClusterRollupType[] getClusterRollupTypes()
    {
        MetricClusterRollupType[] returnObject = new MetricClusterRollupType[1];
        returnObject[0] = MetricClusterRollupType.COLLECTIVE;
        return returnObject;
    }

    private static MetricHoleHandlingType[] getHoleHandlingTypes()
    {
        MetricHoleHandlingType[] returnObject = new MetricHoleHandlingType[1];
        returnObject[0] = MetricHoleHandlingType.REGULAR_COUNTER;
        return returnObject;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Constructors.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    ResourcePoolMetricHolder(AResource resource, IMetricHandler metricHandler, ResourceMetricHome resourceMetricHome) {
        // This class has no instance fields of its own; it only changes how metric indexes are
        // described.
        super(resource, metricHandler, resourceMetricHome);
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Overrides of ResourceMetricHolder.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected String getID(int index) {
        // Example: getID(2) skips the superclass and returns METRIC_DESCRIPTIONS[0], "Time Owning
        // Resource"; getID(3) throws ArrayIndexOutOfBoundsException because the array has one
        // entry.
        if (index < 2) {
            return super.getID(index);
        }
        return METRIC_DESCRIPTIONS[index - 2];
    }

    @Override
    protected MetricAggregatorType getMetricAggregatorType(int metricIndex)
    {
        // Index 2 resolves to SUM from AGGREGATOR_TYPE; indexes 0 and 1 keep whatever the
        // superclass defines.
        if (metricIndex < 2) {
            return super.getMetricAggregatorType(metricIndex);
        }
        return AGGREGATOR_TYPE[metricIndex - 2];
    }

    @Override
    protected MetricTimeRollupType getMetricTypeRollupType(int metricIndex)
    {
        // Same split as getID: index 2 gives the SUM time rollup, anything lower is the
        // superclass's.
        if (metricIndex < 2) {
            return super.getMetricTypeRollupType(metricIndex);
        }
        return ROLLUP_TYPES[metricIndex - 2];
    }

    @Override
    protected MetricClusterRollupType getMetricClusterRollupType(int metricIndex)
    {
        // Index 2 gives COLLECTIVE cluster rollup; lower indexes defer to the superclass.
        if (metricIndex < 2) {
            return super.getMetricClusterRollupType(metricIndex);
        }
        return CLUSTER_ROLLUP_TYPES[metricIndex - 2];
    }

    @Override
    protected MetricHoleHandlingType getMetricHoleHandlingType(int metricIndex)
    {
        // Index 2 gives REGULAR_COUNTER hole handling; lower indexes defer to the superclass.
        if (metricIndex < 2) {
            return super.getMetricHoleHandlingType(metricIndex);
        }
        return HOLE_HANDLING_TYPES[metricIndex - 2];
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Abstract Method Implementations.
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected IMetricAggregator[] createAggregatorArray() {
        // Sized by NUM_AGGR_TOTAL so indexes 0 through 2 are all valid; every slot starts as null
        // until an aggregator is assigned.
        return new IMetricAggregator[NUM_AGGR_TOTAL];
    }
}

package com.fenvetra.ee.agent.appagent.services.resources;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;

import java.util.List;

/**
 *  The class to get sampled data for a connection pool style resource
 */
public class ResourcePoolSampler extends AResourceSampler {
    /**
     * A frequency of 1 means a sample is taken on every runner cycle.
     */
    protected static final int DEFAULT_SAMPLE_FREQUENCY = 1;

     /**
     * The number of cycles between sample points.
     */
    private final int sampleFrequency;

    /**
     * Shared definition for the high-water mark, reported as the current observed value, not
     * summed.
     */
    public static final MetricAggregatorDef highWaterAggregatorDef =
            new MetricAggregatorDef(SampledMetricType.HIGH_WATER_MARK, MetricAggregatorType.OBSERVATION,
                    MetricTimeRollupType.CURRENT, MetricClusterRollupType.COLLECTIVE,
                    MetricHoleHandlingType.REGULAR_COUNTER);

    /**
     * Utilization is averaged both within an interval and over time rollup.
     */
    public static final MetricAggregatorDef utilizationAggregatorDef =
            new MetricAggregatorDef(SampledMetricType.UTILIZATION, MetricAggregatorType.AVERAGE,
                MetricTimeRollupType.AVERAGE, MetricClusterRollupType.COLLECTIVE,
                MetricHoleHandlingType.REGULAR_COUNTER);


    /**
     * The same object as the resource passed to the superclass, kept with its pool type so pool
     * methods can be called.
     */
    protected final AResourcePool resourcePool;

    /**
     * @see AResourceSampler#AResourceSampler(com.fenvetra.ee.agent.appagent.services.resources.AResource,
     *      ResourceMetricHome, java.util.List)
     */
    public ResourcePoolSampler(AResourcePool resource, ResourceMetricHome resourceMetricHome,
                               List<MetricAggregatorDef> metricAggregatorDefs) {
        // Delegates to the full constructor with a sample frequency of 1.
        this(resource, resourceMetricHome, metricAggregatorDefs, DEFAULT_SAMPLE_FREQUENCY);
    }

    /**
     * Construct an AResourceSampler with sample frequency
     *
     * @param sampleFrequency The number of cycles between sample points
     *
     * @see AResourceSampler#AResourceSampler(com.fenvetra.ee.agent.appagent.services.resources.AResource,
     *      ResourceMetricHome, java.util.List)
     */
    public ResourcePoolSampler(AResourcePool resource, ResourceMetricHome resourceMetricHome,
                               List<MetricAggregatorDef> metricAggregatorDefs, int sampleFrequency) {
        super(resource, resourceMetricHome, metricAggregatorDefs);
        // The value is not checked here; SamplerRunner counts down from it, so zero or a negative
        // number samples on every cycle.
        this.sampleFrequency = sampleFrequency;
        this.resourcePool = resource;
    }

    @Override
    protected Number getNonStandardMetricValue(MetricAggregatorDef def, Object realResource) {

        // Pool-specific metric types are answered here; every other type falls through to the
        // superclass.
        switch(def.getSampledMetricType().getMetricType()) {
            case NUMBER_ACTIVE_TYPE:
                return resourcePool.getActiveRequestCount();

            case HIGH_WATER_MARK_TYPE:
                return getUsedHighWaterMark();

            case UTILIZATION_TYPE:
                return getUtilization();
        }
        return super.getNonStandardMetricValue(def, realResource);
    }

    /**
     * Get the used High Water Mark
     *
     * @return the Used High Water Mark or null if this info is not available for the given connection pool
     */
    protected Number getUsedHighWaterMark() {
        return resourcePool.getUsedHighWaterMark();
    }

    /**
     * Get the number of currently active requests
     *
     * @return the active request count reported by the resource pool
     */
    protected Number getActiveRequestCount() {
        return resourcePool.getActiveRequestCount();
    }

    // Percentage of the pool in use, or null when the pool size is unknown
    protected Number getUtilization() {
        long numberInUse = getNumberInUse();

        long max = getMaxNumber();

        if (max != 0) {
            // Integer percentage, truncated: 7 in use of a pool of 20 gives 35. It can go above
            // 100 if the in-use count exceeds the pool size.
            long utilization = numberInUse * 100 / max;

            return utilization;
        }

        // A pool size of zero, or one not yet collected, gives null instead of dividing by zero.
        return null;
    }

    /**
     * Returns the current value of the "Number Active" statistic.
     */
    protected long getNumberInUse()
    {
        // Reads the value from the last standard collection; it returns 0 until NUMBER_ACTIVE has
        // been collected.
        if (lastCollectedForStandardMetricTypes[SampledMetricType.NUMBER_ACTIVE.ordinal()] != null) {
            return lastCollectedForStandardMetricTypes[SampledMetricType.NUMBER_ACTIVE.ordinal()].longValue();
        }

        return 0;
    }

    protected long getMaxNumber()
    {
        // The denominator for utilization is the last collected POOL_SIZE, not MAX_ACTIVE.
        if (lastCollectedForStandardMetricTypes[SampledMetricType.POOL_SIZE.ordinal()] != null) {
            return lastCollectedForStandardMetricTypes[SampledMetricType.POOL_SIZE.ordinal()].longValue();
        }

        return 0;
    }

    /* (non-Javadoc)
        * @see com.fenvetra.ee.agent.appagent.services.resources.IResourceSampler#getSampleFrequency()
        */
    @Override
    public int getSampleFrequency() {
        return sampleFrequency;
    }
}

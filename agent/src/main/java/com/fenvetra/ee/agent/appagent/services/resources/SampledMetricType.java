package com.fenvetra.ee.agent.appagent.services.resources;

/**
 * Define the possible types of sampled metrics that may be of interest for a particular real resource.
 */
public class SampledMetricType implements Comparable<SampledMetricType> {
    
    /**
     * The declaration order sets the ordinal, which indexes NAMES and sets the compareTo priority,
     * so reordering changes both.
     */
    public static enum MetricType {
        // highest number of connections used
        HIGH_WATER_MARK_TYPE,
        // count Number of current Threads waiting for getting a connection
        PENDING_REQUESTS_TYPE,
        // count Number of current active connections
        NUMBER_ACTIVE_TYPE,
        // maximum number of allowed connections in the  pool
        MAX_ACTIVE_TYPE,
        // count  current connections that are used +  the idle connections
        POOL_SIZE_TYPE,
        // count the  idle connections
        IDLE_COUNT_TYPE,
        // count of waiting requests
        WAIT_COUNT_TYPE,
        // percentage of the pool that is in use
        UTILIZATION_TYPE
    }

    
    /**
     * Entries must follow MetricType declaration order, since name() indexes this array by
     * ordinal.
     */
    private static final String[] NAMES =
            {
                    "Used High Water Mark",
                    "Number of Pending Requests",
                    "Number active",
                    "Max active",
                    "Pool size",
                    "Number idle",
                    "Number waiting",
                    "Utilization"
            };

    public static final SampledMetricType HIGH_WATER_MARK = new SampledMetricType(MetricType.HIGH_WATER_MARK_TYPE);
    public static final SampledMetricType PENDING_REQUESTS = new SampledMetricType(MetricType.PENDING_REQUESTS_TYPE);
    public static final SampledMetricType UTILIZATION = new SampledMetricType(MetricType.UTILIZATION_TYPE);
    public static final SampledMetricType NUMBER_ACTIVE = new SampledMetricType(MetricType.NUMBER_ACTIVE_TYPE);
    public static final SampledMetricType MAX_ACTIVE = new SampledMetricType(MetricType.MAX_ACTIVE_TYPE);
    public static final SampledMetricType POOL_SIZE = new SampledMetricType(MetricType.POOL_SIZE_TYPE);
    public static final SampledMetricType WAIT_COUNT = new SampledMetricType(MetricType.WAIT_COUNT_TYPE);
    public static final SampledMetricType IDLE_COUNT = new SampledMetricType(MetricType.IDLE_COUNT_TYPE);

    /**
     * This order differs from the ordinal order, because WAIT_COUNT comes before IDLE_COUNT here.
     * values() returns this shared array as-is, so a caller that changes it changes it for
     * everyone.
     */
    private static final SampledMetricType[] SAMPLED_METRIC_TYPE_VALUES =
            {
                    SampledMetricType.HIGH_WATER_MARK,
                    SampledMetricType.PENDING_REQUESTS,
                    SampledMetricType.NUMBER_ACTIVE,
                    SampledMetricType.MAX_ACTIVE,
                    SampledMetricType.POOL_SIZE,
                    SampledMetricType.WAIT_COUNT,
                    SampledMetricType.IDLE_COUNT,
                    SampledMetricType.UTILIZATION
            };

    private final MetricType metricType;

    /**
     * The constructor is private, so the constants above are the only instances; equality still
     * compares the metric type.
     */
    private SampledMetricType(MetricType metricType) {
        this.metricType = metricType;
    }

    public static SampledMetricType[] values() {
        return SAMPLED_METRIC_TYPE_VALUES;
    }

    public MetricType getMetricType() {
        return metricType;
    }

    /**
     * This is the display name, used by toString(), and not the enum constant's name.
     */
    public String name() {
        return NAMES[metricType.ordinal()];
    }


     /**
      * Ordering is by ordinal, which agrees with equals because both depend only on the metric
      * type.
      */
     @Override
     public int compareTo(SampledMetricType o) {
        int thisPriority = getPriority();
        int otherPriority = o.getPriority();
        int iReturnValue = -1;
        if (thisPriority == otherPriority) iReturnValue = 0;
        else if (thisPriority > otherPriority) iReturnValue = 1;
        return iReturnValue;
    }

    public int ordinal() {
        return metricType.ordinal();
    }

    /**
     * Gets the priority of this metric type, used for ordering (the ordinal of the metric type).
     */
    private int getPriority() {
        return metricType.ordinal();
    }


    @Override
    public boolean equals(Object o) {
        boolean bReturn = this == o;
        if (!bReturn && o instanceof SampledMetricType) {
            SampledMetricType other = (SampledMetricType)o;
            bReturn = metricType == other.metricType;
        }
        return bReturn;
    }

    @Override
    public int hashCode() {
        return metricType.hashCode();
    }

    @Override
    public String toString() {
        return this.name();
    }

}

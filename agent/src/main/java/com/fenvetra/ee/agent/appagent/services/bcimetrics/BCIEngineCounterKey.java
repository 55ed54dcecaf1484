/*
 * Turns one BCI engine counter type into a metric identifier for reporting. The name is a fixed
 * Agent and BCI prefix followed by the type's display string from a static table. Two switches
 * then choose how the metric rolls up. Count types are summed, rolled up collectively across the
 * cluster and handled as rate counters. Time types are averaged, rolled up individually and
 * handled as regular counters. The table and both switches must cover every Type: a type missing
 * from the switches throws IllegalArgumentException, and one missing from the table gets a null
 * display name.
 */
package com.fenvetra.ee.agent.appagent.services.bcimetrics;

import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.AgentRawMetricIdentifier;
import com.fenvetra.ee.agent.commonservices.metricgeneration.metrics.spi.MetricAggregatorType;
import com.fenvetra.ee.controller.api.constants.MetricClusterRollupType;
import com.fenvetra.ee.controller.api.constants.MetricHoleHandlingType;
import com.fenvetra.ee.controller.api.constants.MetricTimeRollupType;
import com.fenvetra.ee.metrics.boot.CategoryNav;
import com.fenvetra.ee.metrics.boot.PerformanceCounter;

import java.util.HashMap;
import java.util.Map;

public class BCIEngineCounterKey {

    /**
     * BCIEngineMetricHolder sizes its aggregator array from this enum's value count and indexes it
     * by ordinal. A new constant therefore also needs a table entry here and a case in both
     * switches.
     */
    enum Type {
        CLASS_LOADS,
        CLASS_TRANFORMS,
        METHOD_TRANSFORMS,
        TRANSFORM_TIME,
        NON_TRANSFORM_TIME,
        CLASS_RETRANSFORMS,
        VALIDATION_FAILURES,
        TRANSFORMATION_TIMEOUTS,
        BOOTSTRAP_CLASS_LOOKUPS,
        BOOTSTRAP_CLASS_LOAD_MISSES,
        BOOTSTRAP_CLASS_REFRESHES,
        BOOTSTRAP_CLASS_LOADS,
        FAILED_RETRANSFORM_REQUESTS,
        ABANDONED_BCIS,
        BACKGROUND_TRANSFORMATIONS,
        BACKGROUND_TRANSFORMATION_TIME,
        META_DATA_OBJECTS_CREATED,
        META_DATA_CREATION_TIME,
        META_DATA_PURGE_OPERATIONS,
        META_DATA_PURGE_TIME,
        CLASS_FILE_READS,
        CLASS_FILE_READ_TIME
    }

    /**
     * Filled once when the class initializes and only read afterwards.
     */
    private static final Map<Type, String> mapOfCounterTypeToString = getCounterTypeToStringMap();

    private static Map<Type, String> getCounterTypeToStringMap() {
        Map<Type, String> returnMap = new HashMap<Type, String>();

        // Each string becomes the leaf name under the Agent and BCI prefix, so editing one renames
        // the reported metric.
        returnMap.put(Type.CLASS_LOADS, "Class Loads");
        returnMap.put(Type.CLASS_TRANFORMS, "Classes Transformed");
        returnMap.put(Type.METHOD_TRANSFORMS, "Methods Transformed");
        returnMap.put(Type.TRANSFORM_TIME, "Average Transform Time (ms)");
        returnMap.put(Type.NON_TRANSFORM_TIME, "Average Non-Transform Time (ms)");
        returnMap.put(Type.CLASS_RETRANSFORMS, "Classes ReTransformed");
        returnMap.put(Type.VALIDATION_FAILURES, "Validation Failures");
        returnMap.put(Type.TRANSFORMATION_TIMEOUTS, "Transformation Timeouts");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOOKUPS, "Bootstrap class lookups");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOAD_MISSES, "Bootstrap class load misses");
        returnMap.put(Type.BOOTSTRAP_CLASS_REFRESHES, "Bootstrap class refreshes");
        returnMap.put(Type.BOOTSTRAP_CLASS_LOADS, "Bootstrap class loads");
        returnMap.put(Type.FAILED_RETRANSFORM_REQUESTS, "Failed ReTransform Requests");
        returnMap.put(Type.ABANDONED_BCIS, "Abandoned BCI operations");
        returnMap.put(Type.BACKGROUND_TRANSFORMATIONS, "Background Transformations");
        returnMap.put(Type.BACKGROUND_TRANSFORMATION_TIME, "Average Background Transform Time (ms)");
        returnMap.put(Type.META_DATA_OBJECTS_CREATED, "ClassMetaData Objects created");
        returnMap.put(Type.META_DATA_CREATION_TIME, "Average Time to Create ClassMetaData (ms)");
        returnMap.put(Type.META_DATA_PURGE_OPERATIONS, "ClassMetaData Purge Operations");
        returnMap.put(Type.META_DATA_PURGE_TIME, "Average ClassMetaData Purge Operation Time (ms)");
        returnMap.put(Type.CLASS_FILE_READS, "Class File Reads for MetaData");
        returnMap.put(Type.CLASS_FILE_READ_TIME, "Average Class File Read time(ms)");

        return returnMap;
    }

    private final Type counterType;

    /**
     * Package-private; the metric holder creates one key per type only to derive that type's
     * identifier.
     */
    BCIEngineCounterKey(Type counterType) {
        this.counterType = counterType;
    }

    /**
     * For TRANSFORM_TIME this gives a name ending in "Average Transform Time (ms)". It carries
     * AVERAGE aggregation, AVERAGE time rollup, INDIVIDUAL cluster rollup and REGULAR_COUNTER hole
     * handling.
     */
    public AgentRawMetricIdentifier generateMetricIdentifier() {
        CategoryNav metricPrefix = generateMetricRoot();
        PerformanceCounter counterString = new PerformanceCounter(metricPrefix, getID(counterType));
        return generateMetricIdentifier(counterString.getStringRepresentation(), counterType);
    }

    /**
     * A new prefix is built on every call because addMetricLink changes the CategoryNav it is
     * called on.
     */
    private CategoryNav generateMetricRoot() {
        // Agent/BCI/Average Transform Time (ms)
        CategoryNav metricPrefix = new CategoryNav("Agent");
        metricPrefix.addMetricLink("BCI");
        return metricPrefix;
    }

    private static String getID(Type counterType) {
        return mapOfCounterTypeToString.get(counterType);
    }

    /**
     * Both groups use AVERAGE time rollup and differ only in cluster rollup and hole handling. The
     * aggregator type comes from the separate switch below, so the two case lists have to stay in
     * agreement.
     */
    private static AgentRawMetricIdentifier generateMetricIdentifier(String metricName, Type counterType) {
        MetricAggregatorType aggregatorType = getMetricAggregatorType(counterType);
        switch (counterType) {
            case CLASS_LOADS:
            case CLASS_TRANFORMS:
            case METHOD_TRANSFORMS:
            case CLASS_RETRANSFORMS:
            case VALIDATION_FAILURES:
            case TRANSFORMATION_TIMEOUTS:
            case BOOTSTRAP_CLASS_LOOKUPS:
            case BOOTSTRAP_CLASS_REFRESHES:
            case BOOTSTRAP_CLASS_LOAD_MISSES:
            case BOOTSTRAP_CLASS_LOADS:
            case FAILED_RETRANSFORM_REQUESTS:
            case ABANDONED_BCIS:
            case BACKGROUND_TRANSFORMATIONS:
            case META_DATA_OBJECTS_CREATED:
            case META_DATA_PURGE_OPERATIONS:
            case CLASS_FILE_READS:
                // For example CLASS_LOADS gets SUM aggregation, COLLECTIVE cluster rollup and
                // RATE_COUNTER hole handling.
                return new AgentRawMetricIdentifier(metricName,
                                                    aggregatorType,
                                                    MetricTimeRollupType.AVERAGE,
                                                    MetricClusterRollupType.COLLECTIVE,
                                                    MetricHoleHandlingType.RATE_COUNTER);

            case TRANSFORM_TIME:
            case NON_TRANSFORM_TIME:
            case BACKGROUND_TRANSFORMATION_TIME:
            case META_DATA_CREATION_TIME:
            case META_DATA_PURGE_TIME:
            case CLASS_FILE_READ_TIME:
                return new AgentRawMetricIdentifier(metricName,
                                                    aggregatorType,
                                                    MetricTimeRollupType.AVERAGE,
                                                    MetricClusterRollupType.INDIVIDUAL,
                                                    MetricHoleHandlingType.REGULAR_COUNTER);

            // Reached only by a constant with no case above; a null counterType throws
            // NullPointerException at the switch itself.
            default:
                throw new IllegalArgumentException("Cannot generate Metric Identifier for unknown type [" + counterType + "]");
        }
    }

    /**
     * Count types get SUM so that their reported increments add up; time types get AVERAGE so that
     * their reported durations are averaged.
     */
    private static MetricAggregatorType getMetricAggregatorType(Type counterType) {
        switch (counterType) {
            case CLASS_LOADS:
            case CLASS_TRANFORMS:
            case METHOD_TRANSFORMS:
            case CLASS_RETRANSFORMS:
            case VALIDATION_FAILURES:
            case TRANSFORMATION_TIMEOUTS:
            case BOOTSTRAP_CLASS_LOOKUPS:
            case BOOTSTRAP_CLASS_REFRESHES:
            case BOOTSTRAP_CLASS_LOAD_MISSES:
            case BOOTSTRAP_CLASS_LOADS:
            case FAILED_RETRANSFORM_REQUESTS:
            case ABANDONED_BCIS:
            case BACKGROUND_TRANSFORMATIONS:
            case META_DATA_OBJECTS_CREATED:
            case META_DATA_PURGE_OPERATIONS:
            case CLASS_FILE_READS:
                return MetricAggregatorType.SUM;

            case TRANSFORM_TIME:
            case NON_TRANSFORM_TIME:
            case BACKGROUND_TRANSFORMATION_TIME:
            case META_DATA_CREATION_TIME:
            case META_DATA_PURGE_TIME:
            case CLASS_FILE_READ_TIME:
                return MetricAggregatorType.AVERAGE;

            default:
                throw new IllegalArgumentException("Cannot get aggregator type for unknown type [" + counterType + "]");
        }
    }

}

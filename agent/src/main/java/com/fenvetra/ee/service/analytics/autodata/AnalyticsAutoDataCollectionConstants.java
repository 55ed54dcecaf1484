/*
 * Holds the configuration property names for automatic analytics data collection and their
 * fallback values, in pairs: each DEFAULT_ constant sits beside the key string it backs. Two
 * feature switches use dotted key names; the tuning values use hyphenated names. The private
 * constructor keeps the class a pure holder of constants.
 */
package com.fenvetra.ee.service.analytics.autodata;

public class AnalyticsAutoDataCollectionConstants {
    /**
     * Never instantiated; all members are static constants.
     */
    private AnalyticsAutoDataCollectionConstants() {
    }

    public static final boolean DEFAULT_COLLECTION_FEATURE_ENABLED = true;
    public static final String COLLECTION_FEATURE_ENABLED = "appdynamics.analytics.collection.feature.enabled";

    public static final boolean DEFAULT_PRINT_DATA_TO_CONSOLE_ENABLED = false;
    public static final String PRINT_DATA_TO_CONSOLE_ENABLED = "appdynamics.analytics.collection.print.console.enabled";

    /**
     * Boolean defaults: collection on, console printing off, exclusion on.
     */
    public static final boolean DEFAULT_EXCLUDE_APPDYNAMICS_CLASSES = true;
    public static final String EXCLUDE_APPDYNAMICS_CLASSES = "analytics-collection-exclude-appdynamics-classes";

    /**
     * Stack-trace sampling defaults: 20 traces per interval, 20 elements scanned per trace, 5
     * elements kept per trace, reset every 10 seconds.
     */
    public static final int DEFAULT_NUMBER_OF_STACK_TRACES_COLLECTED_PER_INTERVAL = 20;
    public static final String NUMBER_OF_STACK_TRACES_COLLECTED_PER_INTERVAL = "analytics-collection-stack-traces-collected";

    public static final int DEFAULT_NUMBER_OF_ELEMENTS_TO_SCAN_PER_STACK_TRACE = 20;
    public static final String NUMBER_OF_ELEMENTS_TO_SCAN_PER_STACK_TRACE = "analytics-collection-elements-scan-per-stack-trace";

    /**
     * The retain default (5) is smaller than the scan default (20).
     */
    public static final int DEFAULT_NUMBER_OF_ELEMENTS_TO_RETAIN_PER_STACK_TRACE = 5;
    public static final String NUMBER_OF_ELEMENTS_TO_RETAIN_PER_STACK_TRACE = "analytics-collection-elements-retain-per-stack-trace";

    public static final int DEFAULT_RESET_INTERVAL_FOR_STACK_TRACE_COLLECTION_IN_SEC = 10;
    public static final String RESET_INTERVAL_FOR_STACK_TRACE_COLLECTION_IN_SEC = "analytics-collection-stack-trace-collection-reset-interval";

    /**
     * Has no DEFAULT_ companion, unlike most keys here.
     */
    public static final String PREFERRED_PACKAGE_PREFIX = "analytics-collection-package-prefix";

    /**
     * 600 seconds is sixty times the 10-second reset default.
     */
    public static final int DEFAULT_ELEMENT_ANALYSIS_INTERVAL_IN_SEC = 600; // 10 minutes
    public static final String ELEMENT_ANALYSIS_INTERVAL_IN_SEC = "analytics-element-analysis-interval";

    public static final int DEFAULT_NUMBER_OF_METHODS_TO_INSTRUMENT = 10;
    public static final String NUMBER_OF_METHODS_TO_INSTRUMENT = "analytics-method-instrumentation";

    public static final int DEFAULT_MULTIPLIER_FOR_MAX_NUMBER_OF_RULES = 10;
    public static final String MULTIPLIER_FOR_MAX_NUMBER_OF_RULES = "analytics-maximum-num-rules-multiplier";

    /**
     * Count of invocations, kept as a plain int with no unit.
     */
    public static final int DEFAULT_NUMBER_OF_INVOCATIONS_TILL_SUPPRESSION = 3;
    public static final String NUMBER_OF_INVOCATIONS_TILL_SUPPRESSION = "analytics-instrumentation-suppression";

    public static final int DEFAULT_TRAVERSAL_DEPTH_FOR_INTROSPECTION = 2;
    public static final String TRAVERSAL_DEPTH_FOR_INTROSPECTION = "analytics-runtime-introspection-depth";

    public static final int DEFAULT_MAX_LENGTH_FOR_ATTRIBUTE_VALUE = 32;
    public static final String MAX_LENGTH_FOR_ATTRIBUTE_VALUE = "analytics-runtime-attribute-value-length";

    /**
     * Shares its 10-second default with the stack-trace reset interval, but the two use separate
     * keys, so they can be set apart.
     */
    public static final int DEFAULT_REAP_INTERVAL_FOR_COLLECTION_IN_SEC = 10;
    public static final String REAP_INTERVAL_FOR_COLLECTION_IN_SEC = "analytics-collection-reap-interval";

    /**
     * Like the package prefix, this key has no default constant.
     */
    public static final String DESIGNATED_SPECIAL_CHARACTERS = "analytics-collection-special-characters";
}

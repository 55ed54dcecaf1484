/*
 * Gathers the string keys for object size, instance and collection monitoring settings, along with
 * the keys for leak diagnostics, activity tracing and the memory calculator, as public static
 * final constants. The class has no state or methods, so all it supplies is each key's literal
 * text. A setting is matched by that text, not by the constant's name, so the string is what must
 * stay stable.
 */
package com.fenvetra.ee.config;

/**
 * Declared abstract so it cannot be instantiated directly; code reads its constants statically.
 */
@SuppressWarnings("unused")
public abstract class AObjectMonitoringServiceTags {


    /**
     * Map and collection class name lists use parallel keys that differ only in their first word,
     * and the init and activity trace instrumentation keys further down repeat this pattern.
     */
    public static final String MAP_CLASS_NAMES = "map-class-names";

    public static final String COLLECTION_CLASS_NAMES = "collection-class-names";

    /**
     * The three enable keys share the enable-...-monitoring shape, one each for object size,
     * instance and collection monitoring.
     */
    public static final String ENABLE_OBJECT_SIZE_MONITORING_PROPERTY = "enable-object-size-monitoring";

    public static final String ENABLE_INSTANCE_MONITORING_PROPERTY = "enable-instance-monitoring";

    public static final String ENABLE_COLLECTION_MONITORING_PROPERTY = "enable-collection-monitoring";

    /**
     * key to control maximum number of object instance types to register.
     */
    public static final String MAX_OBJECT_INSTANCE_TYPES = "max-instance-types-to-register";

    /**
     * key to control maximum number of java objects to register.
     */
    public static final String MAX_OBJECTS = "max-objects";

    /**
     * The frequency with which the instance monitoring occurs.
     */
    public static final String INSTANCE_MONITORING_SAMPLE_FREQUENCY = "instance-monitoring-sample-frequency";

    /**
     * The initial delay before instance monitoring starts.
     */
    public static final String INSTANCE_MONITORING_INITIAL_DELAY = "instance-monitoring-initial-delay";

    /**
     * The key text names the expected unit: minutes for ages and intervals, megabytes for sizes.
     */
    public static final String MINIMUM_AGE_FOR_EVALUATION_IN_MINUTES = "minimum-age-for-evaluation-in-minutes";

    /**
     * The constant name ends in MB without IN, while the key text reads in-mb.
     */
    public static final String MINIMUM_SIZE_FOR_EVALUATION_MB = "minimum-size-for-evaluation-in-mb";

    public static final String COLLECTION_EVALUATION_INTERVAL_IN_MINUTES = "collection-evaluation-interval-in-minutes";

    public static final String MINIMUM_SIZE_FOR_ALARM_IN_MB = "minimum-size-for-alarm-in-mb";

    /**
     * Tracking and registering limits are separate keys with near-identical names, so a search for
     * one will not find the other.
     */
    public static final String MAX_COLLECTIONS_TO_TRACK = "max-collections-to-track";

    public static final String MAX_COLLECTIONS_TO_REGISTER = "max-collections-to-register";

    /**
     * The constant name says CREATION while the key text says instantiation.
     */
    public static final String CAPTURE_ALLOCATION_SITE_ON_COLLECTION_INSTANCE_CREATION = "capture-allocation-site-on-collection-instantiation";

    public static final String DISABLE_COLLECTION_CAPTURE  = "disable-collection-capture";

    public static final String COLLECTION_CAPTURE_PERIOD_IN_MINUTES  = "collection-capture-period-in-minutes";

    public static final String JMAP_HISTO_OPTION = "jmap-histo-option";

    public static final String SHOW_APPDYNAMICS_CLASSES = "show-appdynamics-classes";

    /**
     * The four memory calculator keys share the memory-calculator- prefix: a depth, a total object
     * count, and include and exclude class name lists.
     */
    public static final String MEMORY_CALCULATOR_MAX_DEPTH = "memory-calculator-max-depth";
    public static final String MEMORY_CALCULATOR_TOTAL_OBJECTS = "memory-calculator-total-objects";
    public static final String MEMORY_CALCULATOR_INCLUDE_CLASS_NAMES = "memory-calculator-include-class-names";
    public static final String MEMORY_CALCULATOR_EXCLUDE_CLASS_NAMES = "memory-calculator-exclude-class-names";

    public static final String LOG_OBJECT_MONITORING_EVENTS = "log-object-monitoring-events";

    /**
     * Activity traces, content summaries and content dumps each have their own capture switch.
     */
    public static final String CAPTURE_ACTIVITY_TRACES = "capture-activity-traces";

    public static final String CAPTURE_OBJECT_CONTENT_SUMMARY = "capture-object-content-summary";

    public static final String CAPTURE_OBJECT_CONTENT_DUMP = "capture-object-content-dump";

    /**
     * This interval key is in minutes, while the two session length keys that follow are in
     * seconds.
     */
    public static final String LEAK_DIAGNOSTIC_INTERVAL_IN_MINUTES = "leak-diagnostic-interval-in-minutes";

    public static final String LEAK_DIAGNOSTIC_TRACE_SESSION_IN_SECONDS = "leak-diagnostic-trace-session-in-seconds";

    public static final String LEAK_DIAGNOSTIC_CONTENT_SESSION_IN_SECONDS = "leak-diagnostic-content-session-in-seconds";

    public static final String MINIMUM_NUMBER_OF_ELEMENTS_IN_COLLECTION_TO_DEEP_SIZE = "minimum-number-of-elements-in-collection-to-deep-size";

    // keys for periodic collections captures only for ON-Demand capture

    public static final String CAPTURE_COLLECTIONS_ON_DEMAND_CAPTURE_PERIOD_IN_MINS_SURVIVAL_AGE_IN_MINS = "capture-collections-on-demand-capture-period-in-mins-survival-age-in-mins";

    /**
     * Unlike its neighbours, this key text carries no unit even though the constant name ends in
     * IN_MINS.
     */
    public static final String ON_DEMAND_COLLECTIONS_CAPTURE_PERIOD_IN_MINS = "on-demand-collections-capture-period";

    public static final String ON_DEMAND_CAPTURED_COLLECTIONS_MINIMUM_AGE_FOR_EVALUATION = "on-demand-captured-collections-minimum-age-for-evaluation";


    // root agent configuration settings...
    public static final String MAX_DURATION_FOR_OBJECT_CONTENT_SUMMARY_IN_MINS = "maximum-duration-for-object-content-summary-operation-in-mins";

    /**
     * This key text ends in operation-in-mins, and the word operation is absent from the constant
     * name; the summary key above follows the same shape.
     */
    public static final String MAX_DURATION_FOR_ACTIVITY_TRACE_IN_MINS = "maximum-duration-for-activity-trace-operation-in-mins";


    /**
     * The constant says MAX while the key text spells out maximum.
     */
    public static final String MAX_ACTIVITY_TRACE_STACK_DEPTH = "maximum-activity-trace-stack-depth";

    // activity trace capturing
    public static final String CAPTURE_ACTIVITY_TRACES_FOR_CLASS_NAME_AND_METHOD_DURATION_IN_MINS = "capture-activity-traces-for-classname-method-duration-in-minutes";

      // init time instrumentation
    public static final String MAP_CLASSES_FOR_INIT_INTRUMENTATION = "map-classnames-for-init-instrumentation";

    /**
     * The init, activity trace, exclusive init and exclusive activity trace groups each pair a map
     * key with a collection key, and their texts write classnames as one word.
     */
    public static final String COLLECTION_CLASSES_FOR_INIT_INTRUMENTATION = "collection-classnames-for-init-instrumentation";


    // activity trace instrumentation
    public static final String MAP_CLASSES_FOR_ACTIVITY_TRACE_INTRUMENTATION = "map-classnames-for-activity-trace-instrumentation";
    
    public static final String COLLECTION_CLASSES_FOR_ACTIVITY_TRACE_INTRUMENTATION = "collection-classnames-for-activity-trace-instrumentation";


    // exclusive init time instrumentation
    public static final String EXCLUSIVE_MAP_CLASSES_FOR_INIT_INTRUMENTATION = "exclusive-map-classnames-for-init-instrumentation";

    public static final String EXCLUSIVE_COLLECTION_CLASSES_FOR_INIT_INTRUMENTATION = "exclusive-collection-classnames-for-init-instrumentation";


    // exclusive activity trace instrumentation
    public static final String EXCLUSIVE_MAP_CLASSES_FOR_ACTIVITY_TRACE_INTRUMENTATION = "exclusive-map-classnames-for-activity-trace-instrumentation";
    
    public static final String EXCLUSIVE_COLLECTION_CLASSES_FOR_ACTIVITY_TRACE_INTRUMENTATION = "exclusive-collection-classnames-for-activity-trace-instrumentation";
    
    
    // methods for activity tracing
    public static final String METHODS_FOR_ACTIVITY_TRACING = "methods-for-activity-tracing";
    
    // signals if access methods should be used for activity tracing
    public static final String USE_ACCESS_METHODS_FOR_ACTIVITY_TRACING = "use-access-methods-for-activity-tracing";

    // memory size interval (minutes)
    public static final String MEMORY_SIZE_INTERVAL_IN_MINUTES = "memory-size-interval-in-minutes";


    // signals if collection classes should enable collection init instrumentation
    public static final String ENABLE_COLLECTION_INIT_INSTRUMENTATION = "enable-collection-init-instrumentation";

    // signals if collection capture should be scheduled periodically
    public static final String ENABLE_PERIODIC_COLLECTION_CAPTURE = "enable-periodic-collection-capture";

    /**
     * This initial delay and the periodic task interval below both belong to periodic collection
     * capture, and their key texts say in-mins.
     */
    public static final String INITIAL_DELAY_TO_START_PERIODIC_COLLECTION_CAPTURE_IN_MINS = "initial-delay-to-start-periodic-collection-capture-in-mins";

    /**
     * The constant ends in IN_MIN, but the key text ends in in-mins.
     */
    public static final String COLLECTION_CAPTURE_PERIODIC_TASK_INTERVAL_IN_MIN = "collection-capture-periodic-task-interval-in-mins";


    // signals if agent logs should be captured
    public static final String CAPTURE_AGENT_LOGS="capture-agent-logs";

    // signals if thread dumps should be captured
    public static final String CAPTURE_THREAD_DUMPS="capture-thread-dumps";

    /**
     * The max- prefix is abbreviated here, as in max-objects and max-collections-to-track, whereas
     * the trace and duration limits spell out maximum.
     */
    public static final String MAX_NEW_LOGGERS="max-new-loggers";

}

/*
 * Collects, as string constants, the configuration keys of the transaction snapshot service, and
 * beside them typed default values whose names pair them with those keys. The class holds only
 * static members plus a protected constructor, so it is used through static references and not as
 * an object. Three-valued options use the nested Config3WayValue enum:
 * TransactionSnapshotPropertyHelper.get3WayConfigValue compares a raw property string with
 * ENABLED_PROP_VALUE, PARTIAL_DISABLE_PROP_VALUE and FULL_DISABLE_PROP_VALUE, in that order, and
 * returns the caller's default when none of them matches. Changing a key's string value changes
 * which configured property the constant names, while renaming a constant leaves that text
 * unchanged.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.spi;

/**
 *
 * <p>All configuration keys for the transaction snapshot service.
 *
 *
 */
public class TransactionSnapshotProperty
{
    /**
     * Its default, DEFAULT_AGENT_FILTERING_ENABLED, is the only default here typed as
     * Config3WayValue, so this option has three states instead of a plain boolean.
     */
    public static final String AGENT_FILTERING_ENABLED = "agentFilteringEnabled";
    /**
     * The default of 10000 milliseconds (DEFAULT_REPORTING_FREQUENCY_IN_MILLIS) is ten seconds.
     */
    public static final String REPORTING_FREQUENCY_IN_MILLIS = "reportingFrequencyInMillis";
    public static final String SHOW_PACKAGE_IN_CALL_GRAPH = "show-packages";
    public static final String DONT_SHOW_PACKAGE_IN_CALL_GRAPH = "dont-show-packages";
    public static final String SAMPLING_RATE_IN_MSEC = "callgraph-granularity-in-ms";

    public static final String LOOP_REPORTING_METHODS = "loop-reporting-methods";

    public static final String ENABLE_POLICY_SNAPSHOTS = "enable-policy-snapshots";
    public static final String FORCE_ON_DEMAND = "on-demand-snapshots";
    public static final String ENABLE_SAMPLE_FOR_SAVED_EXIT_CALLS = "enable-sample-for-saved-exit-calls";
    public static final String INFO_PROVIDER_MBEAN_DISABLED = "snapshot-info-provider-mbean-disabled";
    public static final String INFO_PROVIDER_DETAIL_MODE = "snapshot-info-provider-mbean-detailed";
    public static final String STARTUP_SNAPSHOT_COLLECTOR = "enable-startup-snapshot-policy";
    public static final String DURATION_STARTUP_SNAPSHOTS = "seconds-duration-startup-snapshots";
    public static final String MIN_LOAD_FOR_DIAGNOSTIC_SESSION_TRIGGER = "min-load-per-minute-diagnostic-session-trigger";

    public static final String ENABLE_CALLGRAPH_CONSOLIDATION = "enable-callgraph-consolidation";
    public static final String SNAPSHOT_DATA_REQUEST = "snapshot-data-request";

    public static final String CAPTURE_QUERY_PARAM = "capture-query-parameters";
    public static final String CAPTURE_SPRING_BEAN_NAMES = "capture-spring-bean-names";

    /**
     * Pairs with DEFAULT_MIN_DURATION_FOR_EXIT_CALL_SAVE, which is 50 ms.
     */
    public static final String MIN_DURATION_FOR_EXIT_CALL_SAVE = "min-duration-for-exit-call-save-in-ms";
    public static final String SHOULD_OPTIMIZE_CUSTOM_ACTIVITY_HAND_OFF_CALL_FOR_SAMPLING = "should-optimize-custom-activity-handoff-for-sampling";
    public static final String MIN_DURATION_FOR_CUSTOM_ACTIVITY_HAND_OFF_CALL_SAMPLE = "min-duration-activity-handoff-call-sample";

    /**
     * Both the overall limit and the per-id limit default to 20 snapshots per minute.
     */
    public static final String MAX_SNAPSHOTS_PER_MINUTE = "max-snapshots-per-minute";
    public static final String MAX_SNAPSHOTS_PER_ID_PER_MINUTE = "max-snapshots-per-id-per-minute";


    public static final String MAX_NESTED_ASYNC_CALLS_INSIDE_CUSTOM_EXITS = "max-nested-async-calls-inside-custom-exits";

    public static final String MAX_CUSTOM_ACTIVITY_HANDOFFS = "max-custom-activity-handoffs-per-snapshot";

    public static final String MAX_CONTINUING_SNAPSHOTS_PER_MINUTE = "max-continuing-snapshots-per-minute";

    public static final String MAX_ORIGINATING_SNAPSHOTS_PER_MINUTE = "max-originating-snapshots-per-minute";

    public static final String MAX_FORCED_SNAPSHOTS_PER_MINUTE = "max-forced-snapshots-per-minute";

    public static final String MAX_ERROR_SNAPSHOTS_PER_MINUTE = "max-error-snapshots-per-minute";

    public static final String MAX_ERROR_TRACES_PER_MINUTE = "max-error-traces-per-minute";

    /**
     * Concurrency defaults below are 20 snapshots overall, 100 continuing, 5 originating and 2
     * diagnostic sessions.
     */
    public static final String MAX_CONCURRENT_SNAPSHOTS = "max-concurrent-snapshots";

    public static final String MAX_CONCURRENT_DIAGNOSTIC_SESSIONS = "max-concurrent-diagnostic-sessions";

    public static final String MAX_CONTINUING_CONCURRENT_SNAPSHOTS = "max-continuing-concurrent-snapshots";

    public static final String MAX_ORIGINATING_CONCURRENT_SNAPSHOTS = "max-originating-concurrent-snapshots";

    public static final String MAX_CALL_ELEMENTS_PER_SNAPSHOT = "max-call-elements-per-snapshot";

    public static final String MAX_EXIT_CALLS = "max-exit-calls-per-snapshot";

	/**
	 * Its defaults further down are 500 JDBC calls per snapshot, 100 samples per call graph and a
	 * 10 ms minimum duration before a call is sampled.
	 */
	public static final String MAX_JDBC_CALLS_PER_SNAPSHOT = "max-jdbc-calls-per-snapshot";

	public static final String MAX_JDBC_CALL_SAMPLES_PER_CALLGRAPH = "max-jdbc-calls-per-callgraph";
	
	public static final String MIN_DURATION_FOR_JDBC_CALL_SAMPLE = "min-duration-for-jdbc-call-in-ms";
	
	public static final String MIN_JDBC_SUMMARY_COUNT = "min-jdbc-summary-count";
	public static final String MIN_JDBC_SUMMARY_TIME = "min-jdbc-summary-time";
    
    /**
     * The key text "cg-load-sub-second" does not repeat the constant's wording; its default,
     * DEFAULT_MAX_SAMPLES_PER_HALF_SECOND, is 100.
     */
    public static final String MAX_SAMPLES_PER_HALF_SECOND = "cg-load-sub-second";

    public static final String MAX_SAMPLES_PER_MINUTE = "cg-load-minute";

    public static final String CALL_STACK_SAMPLER_LOCK_TIMEOUT = "snapshot-call-stack-sampler-lock-timeout";

    /**
     * The key string is worded differently from the constant name, so a search for the configured
     * property must use this exact literal.
     */
    public static final String CALL_STACK_SAMPLER_TRY_LOCK_BOUND_MICRO_SEC = "coaleced-cg-gen-trylock-bound-micro-sec";

    public static final String CALLSAMPLE_PROCESSOR_INTERVAL = "callsample-processor-interval";
    
	public static final String CALLSAMPLE_THREADPOOL_SIZE = "callsample-threadpool-size";

    public static final String CALLSAMPLE_PROCESSOR_THREADPOOL_SIZE = "callsample-processor-threadpool-size";

    public static final String MAX_CALLSAMPLE_QUEUE_LENGTH = "max-callsample-queue-length";

    public static final String EXTENDED_CPU_TIME_CAPTURE_ENABLED = "extended-cpu-time-capture-enabled";

    public static final String ENABLE_INFO_POINT_DATA_IN_SNAPSHOTS = "enable-info-point-data-in-snapshots";

    public static final String ENABLE_CONTENTION_TRACKING = "enable-contention-tracking";
    public static final String ENABLE_THREAD_CONTENTION_MONITORING = "enable-jvm-thread-contention-monitoring";

    public static final String SHOULD_MONITOR_LEAK = "enable-agent-object-monitor";

    public static final String MAX_SNAPSHOT_REPORTER_QUEUE_SIZE_IN_KB = "max-snapshot-reporter-queue-size-kb";

    public static final String MAX_SNAPSHOT_HOLD_TIME_IN_MS = "max-snapshot-hold-time-in-ms";

    /**
     * The key names a pool size under the agent-object-monitor prefix while the constant says
     * queue size; its default, DEFAULT_MAX_THREAD_POOL_QUEUE_SIZE, is 100.
     */
    public static final String MAX_THREAD_POOL_QUEUE_SIZE = "agent-object-monitor-max-pool-size";

    public static final String DELAY_BEFORE_SAMPLING_STARTS_MINS = "delay-before-sampling-starts-mins";

    public static final String ADAPTIVE_CALL_SAMPLING = "adaptive-callgraph-granularity";

    public static final String ADAPTIVE_SAMPLING_SNAPSHOT_THRESHOLD = "adaptive-sampling-snapshot-threshold";

    public static final String COALESCED_CALL_STACK_SAMPLING = "coalesced-cg-generation";
    
    public static final String USE_PRE_3_DOT_6_STYLE_SNAPSHOTS = "use-pre-3.6-style-snapshots";
    
    public static final String MINIMUM_SEGMENT_TIME = "minimum-segment-time";
    
    /**
     * Protected, so outside its package only a subclass can create an instance of a class that
     * otherwise holds just constants and a nested enum.
     */
    protected TransactionSnapshotProperty()
    {
        super();
    }

    /**
     * Each state corresponds to one of the property value strings declared below;
     * get3WayConfigValue tests them in declaration order and gives back the caller's default for
     * any other text.
     */
    public static enum Config3WayValue
    {
        ENABLED,
        PARTIAL_DISABLE,
        FULL_DISABLE
    }

    //PROPERTY VALUE STRINGS
    public static final String ENABLED_PROP_VALUE = "true";
    /**
     * The text "false" selects PARTIAL_DISABLE, not fully off: for example
     * agentFilteringEnabled=false yields PARTIAL_DISABLE, and only "full-disable" yields
     * FULL_DISABLE.
     */
    public static final String PARTIAL_DISABLE_PROP_VALUE = "false";
    /**
     * Any text matching none of the three value strings, such as "off", resolves to the default
     * passed to get3WayConfigValue.
     */
    public static final String FULL_DISABLE_PROP_VALUE = "full-disable";


    //DEFAULT OPTION SETTINGS FOR THE DEFAULT CONFIGURATION
    public static final boolean DEFAULT_EXTENDED_CPU_TIME_CAPTURE_ENABLED = false;
    public static final boolean DEFAULT_ENABLE_INFO_POINT_DATA_IN_SNAPSHOTS = false;

    public static final Config3WayValue DEFAULT_AGENT_FILTERING_ENABLED = Config3WayValue.ENABLED;
    public static final boolean DEFAULT_SHOULD_MONITOR_LEAK = false;
    public static final boolean DEFAULT_CAPTURE_QUERY_PARAM = true;
    public static final boolean DEFAULT_CAPTURE_SPRING_BEAN_NAMES = true;

    public static final boolean DEFAULT_INFO_PROVIDER_DETAIL_MODE = false;
    public static final boolean DEFAULT_INFO_PROVIDER_MBEAN_DISABLED = false;

    public static final boolean DEFAULT_SHOULD_OPTIMIZE_CUSTOM_ACTIVITY_HAND_OFF_CALL_FOR_SAMPLING = true;

    public static final boolean DEFAULT_ENABLE_POLICY_SNAPSHOTS = false;

    public static final boolean DEFAULT_ENABLE_SAMPLE_FOR_SAVED_EXIT_CALLS = false;

    public static final boolean DEFAULT_ENABLE_CONTENTION_TRACKING = true;

    public static final int DEFAULT_MIN_DURATION_FOR_EXIT_CALL_SAVE = 50;						//Only snapshot exit calls that are not sampled if they exceed our minimum size of 50ms
    public static final int DEFAULT_MIN_DURATION_FOR_CUSTOM_ACTIVITY_HAND_OFF_CALL_SAMPLE = 0;
    public static final int DEFAULT_SECONDS_DURATION_STARTUP_SNAPSHOTS= 0;

    public static final int DEFAULT_MAX_CUSTOM_ACTIVITY_HAND_OFFS = 200;
    public static final int DEFAULT_MAX_CALL_ELEMENTS_PER_SNAPSHOT = 5000;

    public static final int DEFAULT_MAX_EXIT_CALLS = 2000;

	
	// #### JDBC related properties
	/**
	 * Max number of JDBC calls to capture in a single snapshot.
	 */
	public static final int DEFAULT_MAX_JDBC_CALLS_PER_SNAPSHOT = 500;

	/**
	 * Max number of sampled calls in the call graph for a JDBC summary call
	 */
	public static final int DEFAULT_MAX_JDBC_CALL_SAMPLES_PER_CALLGRAPH = 100;

	/**
	 * Min duration in ms of a JDBC call for it to be sampled
	 */
	public static final int DEFAULT_MIN_DURATION_FOR_JDBC_CALL_SAMPLE = 10;
	
	public static final int DEFAULT_MIN_JDBC_SUMMARY_COUNT = 10;
	public static final int DEFAULT_MIN_JDBC_SUMMARY_TIME = 0;


    public static final int DEFAULT_MAX_NESTED_ASYNC_CALLS_INSIDE_CUSTOM_EXITS = 10;

    /**
     * By default continuing snapshots get 200 per minute, ten times the 20 allowed for originating
     * ones.
     */
    public static final int DEFAULT_MAX_CONTINUING_SNAPSHOTS_PER_MINUTE = 200;
    public static final int DEFAULT_MAX_ORIGINATING_SNAPSHOTS_PER_MINUTE = 20;

    // top level generic snapshot property default values
    public static final int DEFAULT_MAX_FORCED_SNAPSHOTS_PER_MINUTE = 100;

    /**
     * Error snapshots default to 5 per minute while error traces allow 50, ten times as many.
     */
    public static final int DEFAULT_MAX_ERROR_SNAPSHOTS_PER_MINUTE = 5;
    public static final int DEFAULT_MAX_ERROR_TRACES_PER_MINUTE = 50;

    public static final int DEFAULT_MAX_SNAPSHOTS_PER_MINUTE = 20;
    public static final int DEFAULT_MAX_SNAPSHOTS_PER_ID_PER_MINUTE = 20;
    
    /**
     * A distinct default from DEFAULT_SECONDS_DURATION_STARTUP_SNAPSHOTS, which is 0; 120 seconds
     * is two minutes.
     */
    public static final int DEFAULT_MIN_SECONDS_DURATION_STARTUP_SNAPSHOTS = 120;

    public static final int DEFAULT_MIN_TRIGGER_DIAG_SESSION = 10;

    public static final int DEFAULT_MAX_CONCURRENT_SNAPSHOTS = 20;
    public static final int DEFAULT_MAX_CONCURRENT_DIAGNOSTIC_SESSIONS = 2;
    public static final int DEFAULT_MAX_CONTINUING_CONCURRENT_SNAPSHOTS = 100;
    public static final int DEFAULT_MAX_ORIGINATING_CONCURRENT_SNAPSHOTS = 5;

    /**
     * Worked numbers: 100 per half second allows up to 200 per second, or 12000 per minute, so
     * over a full minute the per-minute default of 6000 is the tighter of the two limits.
     */
    public static final int DEFAULT_MAX_SAMPLES_PER_HALF_SECOND = 100;
    public static final int DEFAULT_MAX_SAMPLES_PER_MINUTE = 6000;
    public static final int DEFAULT_CALL_STACK_SAMPLER_LOCK_TIMEOUT = 500;
    // This is to determine locking timeout period when pooling multiple CallSampler after collecting enough samples
    public static final int DEFAULT_CALL_STACK_SAMPLER_TRY_LOCK_BOUND_MICRO_SEC = 500;
    /**
     * Defaults give the call sampler pool 2 threads, the sample processor pool 1 thread, and the
     * call sample queue a length of 100.
     */
    public static final int DEFAULT_CALL_SAMPLER_THREAD_POOL_SIZE = 2;
    public static final int DEFAULT_CALL_SAMPLE_PROCESSOR_THREAD_POOL_SIZE = 1;
    public static final int DEFAULT_MAX_CALL_SAMPLE_QUEUE_LENGTH = 100;


    /**
     * Measured in kilobytes, so the default of 1000 is 1000 KB.
     */
    public static final int DEFAULT_MAX_SNAPSHOT_REPORTER_QUEUE_SIZE_IN_KB = 1000;
    public static final int DEFAULT_MAX_THREAD_POOL_QUEUE_SIZE = 100;

    /**
     * Computed as 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes and well inside the int
     * range.
     */
    public static final int DEFAULT_MAX_SNAPSHOT_HOLD_TIME_IN_MS = 30*60*1000;

    public static final int DEFAULT_CALL_SAMPLE_PROCESSOR_INTERVAL = 20;

    /**
     * Default value for the key MINIMUM_SEGMENT_TIME, whose string is "minimum-segment-time".
     */
    public static final int DEFAULT_MIN_SEGMENT_TIME = 5;

    //DEFAULT PROPERTY VALUES
    
    public static final int DEFAULT_REPORTING_FREQUENCY_IN_MILLIS = 10000;
    
    /**
     * A value of 0 minutes is the default for the delay before sampling starts.
     */
    public static final int DEFAULT_DELAY_BEFORE_SAMPLING_STARTS_MINS = 0;

    /**
     * Adaptive granularity is off by default; DEFAULT_ADAPTIVE_SAMPLING_SNAPSHOT_THRESHOLD below
     * sets 200 snapshots as its trigger.
     */
    public static final boolean DEFAULT_ADAPTIVE_CALL_SAMPLING = false;

    // Adaptive sampling triggers when this threshold of snapshots are captured
    public static final int DEFAULT_ADAPTIVE_SAMPLING_SNAPSHOT_THRESHOLD = 200;

    // Default value for COALESCED_CALL_STACK_SAMPLING
    public static final boolean DEFAULT_COALESCED_CALL_STACK_SAMPLING = true;

}

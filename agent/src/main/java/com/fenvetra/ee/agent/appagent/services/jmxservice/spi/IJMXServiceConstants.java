/*
 * Defines JMX agent configuration property keys as strings. Some keys are paired with a typed
 * default: booleans for on/off switches, and ints for intervals, counts and limits. Interface
 * fields are implicitly public, static and final, so implementers such as IJMXService subclasses
 * can use them without qualification. Keys with no default constant here have no fallback in this
 * interface. Units are carried in the names, as seconds, milliseconds or minutes.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice.spi;

//////////////////////////////////////////////
/////////  JMX Properties  //////////////// 
//////////////////////////////////////////////

public interface IJMXServiceConstants {
     
		//JMXAGENT Properties 
		public static final String JMX_GC_MINORCOLLECTIONBEAN = "jmx-gc-minorCollectionBean";
		public static final String JMX_GC_MAJORCOLLECTIONBEAN = "jmx-gc-majorCollectionBean";
		/**
		 * Key only; no default is defined here for this key or the two collection-bean keys.
		 */
		public static final String HOTSPOT_GCMBEAN_LEAK_FIXED_IN = "hotspot-gcmbean-leak-fixed-in";
		public static final String JMX_DATA_COLLECTION = "jmx-data-collection";
		public static final boolean JMX_DATA_COLLECTION_DEFAULT = true;
		public static final String JMX_APPSERVER = "jmx-appserver";
		public static final boolean JMX_APPSERVER_DEFAULT = true;
		/**
		 * Differs from the next key only by an extra letter, as the constant name marks; both keys
		 * exist and share the default of 80.
		 */
		public static final String JMX_EVENT_THRESHOLD_PERCENTAGE_MISSPELLED = "jmx-metric-threshold-percentatge";
		public static final String JMX_EVENT_THRESHOLD_PERCENTAGE = "jmx-metric-threshold-percentage";
		public static final int JMX_EVENT_THRESHOLD_PERCENTATGE_DEFAULT = 80;
		public static final String JMX_JVM_METRICS_UPDATE_INTERVAL_IN_SECONDS = "jmx-jvm-metrics-update-interval-in-seconds";
		/**
		 * By default, JVM metrics refresh every 60 seconds and server metrics every 15.
		 */
		public static final int JMX_JVM_METRICS_UPDATE_INTERVAL_IN_SECONDS_DEFAULT = 60;
		public static final String JMX_SERVER_METRICS_UPDATE_INTERVAL_IN_SECONDS = "jmx-server-metrics-update-interval-in-seconds";
		public static final int JMX_SERVER_METRICS_UPDATE_INTERVAL_IN_SECONDS_DEFAULT = 15;
		public static final String JMX_APPSERVER_MBEAN_FINDER_DELAY_IN_SECONDS = "jmx-appserver-mbean-finder-delay-in-seconds";
		/**
		 * Default finder delay of 120 seconds, which is two minutes.
		 */
		public static final int JMX_APPSERVER_MBEAN_FINDER_DELAY_IN_SECONDS_DEFAULT = 120;
		public static final String JMX_OPERATION_TIMEOUT_IN_MILLISECONDS = "jmx-operation-timeout-in-milliseconds";
		/**
		 * The default of 10000 ms (10 s) lies inside the bounds below, 1000 ms (1 s) to 300000 ms
		 * (5 min); this interface only defines the numbers and does not enforce them.
		 */
		public static final int JMX_OPERATION_TIMEOUT_IN_MILLISECONDS_DEFAULT = 10000;
		public static final int JMX_OPERATION_TIMEOUT_IN_MILLISECONDS_LOWER_BOUND = 1000;
		public static final int JMX_OPERATION_TIMEOUT_IN_MILLISECONDS_UPPER_BOUND = 300000;
		public static final String JMX_APPSERVER_MBEAN_FINDER_RETRIES = "jmx-appserver-mbean-finder-retries";
		/**
		 * Default of 2 finder retries.
		 */
		public static final int JMX_APPSERVER_MBEAN_FINDER_RETRIES_DEFAULT = 2;
		public static final String JMX_SHELL = "jmx-shell";
		public static final boolean JMX_SHELL_DEFAULT = false;
		public static final String JMX_AGENT_RESOURCE_TRACKER = "jmx-agent-resource-tracker";
		public static final boolean JMX_AGENT_RESOURCE_TRACKER_DEFAULT = false;
		
		/**
		 * Unlike its neighbours, this key's string begins with enable- rather than jmx-.
		 */
		public static final String JMX_METRIC_TIMER = "enable-jmx-metric-timer";
		public static final boolean JMX_METRIC_TIMER_DEFAULT = false;
		
		//JMXAgentConfig constants
		public static final String JMX_DISCOVER_MBEANS = "discover-mbeans";
		/**
		 * In this group, only the metrics-to-report limit below has a default here.
		 */
		public static final String JMX_MAX_XML_ELEMENTS_PER_FILE = "max-xml-elements-per-file";
		public static final String JMX_MAX_MBEANS_TO_LOAD_PER_DOMAIN = "jmx-max-mbeans-to-load-per-domain";
		public static final String JMX_MAX_MBEAN_ATTRIBUTES_TO_LOAD = "jmx-max-mbean-attributes-to-load";
		public static final String JMX_MBEAN_QUERY_DEPTH = "jmx-query-depth";
		public static final String JMX_PERF_SERVLET_URL = "perfservlet-url";
		public static final String JMX_PERF_SERVLET_USERNAME = "perfservlet-username";
		/**
		 * This constant holds only the property name, not a password.
		 */
		public static final String JMX_PERF_SERVLET_PASSWORD = "perfservlet-password";
		public static final String JMX_MBEAN_FINDER_OPTION = "mbean-finder-option";
		public static final String JMX_MAX_METRICS_TO_REPORT = "jmx-max-metrics-to-report";
		/**
		 * Default of 500 for the JMX_MAX_METRICS_TO_REPORT key, though the two names order their
		 * words differently.
		 */
		public static final int MAX_JMX_METRICS_TO_REPORT_DEFAULT = 500;
		// exclude MBean attributes from loading
		public static final String JMX_EXCLUDE_MBEAN_ATTRIBUTES = "jmx-exclude-mbean-attributes";
		
		
		/**
		 * Property to set the retry count while capturing Heap statistics.
		 */
		public static final String JMX_MEMORY_METRIC_RETRY_COUNT = "jmx-memory-metric-retry-count";

		
		/**
		 * Property to turn on rediscovering MBean servers for each iteration of JMXPoller.
		 */
		public static final String JMX_REDISCOVER_MBEAN_SERVERS = "jmx-rediscover-mbean-servers";

		/**
		 * Property to set rediscovering MBean servers periodically in minutes.
		 */
		public static final String JMX_REDISCOVER_MBEAN_SERVERS_PERIODIC_IN_MIN = "jmx-rediscover-mbean-servers-periodic-in-min";
		
		/**
		 * Default of 5 retries for the JMX_MEMORY_METRIC_RETRY_COUNT key, declared apart from that
		 * key.
		 */
		public static final int JMX_MEMORY_METRIC_RETRY_COUNT_DEFAULT = 5;
		
		/**
		 * Heap storage monitor keys; none of them has a default in this interface.
		 */
		public static final String HEAP_STORAGE_MONITOR_ENABLED = "heap-storage-monitor-enabled";
		public static final String HEAP_STORAGE_MONITOR_TRIGGER_PCT = "heap-storage-monitor-trigger-pct";
		public static final String HEAP_STORAGE_MONITOR_CHECK_FREQUENCY = "heap-storage-monitor-check-frequency";
		public static final String HEAP_STORAGE_MONITOR_GC_CHECK_FREQUENCY = "heap-storage-monitor-gc-check-frequency";
		
		/**
		 * The constant name says ACTIVE but the key ends in shutdown-action; look the key up by
		 * this constant rather than by guessing the string.
		 */
		public static final String HEAP_STORAGE_MONITOR_SHUTDOWN_ACTIVE = "heap-storage-monitor-shutdown-action";
		public static final String HEAP_STORAGE_MONITOR_DEVMODE_DISABLE_TRIGGER_PCT = "heap-storage-monitor-devmode-disable-trigger-pct";
		/**
		 * This constant has a _PROP suffix, unlike the other monitor constants, though its key
		 * belongs to the same heap-storage-monitor- family.
		 */
		public static final String MAX_GC_COUNT_ITERATIONS_PROP = "heap-storage-monitor-max-gc-counts";
		public static final String HEAP_STORAGE_MONITOR_REENABLE_TRIGGER_PCT = "heap-storage-monitor-reenable-trigger-pct";
		
		/*  JMX Glassfish AMX property */	
		public static final String BOOT_AMX = "boot-amx";

		// The following is to turn on/off MBeans with wildcards from discovery
		public static final String JMX_EXCLUDE_OBJECT_NAMES_WITH_WILDCARDS = "jmx-exclude-objectnames-with-wildcards";

		// JMX query timeout limit
		public static final String JMX_QUERY_TIMEOUT_LIMIT_PROP = "jmx-query-timeout-limit";

		// Fallback to Attribute if Method invocation for operation maps to an Attribute.
		public static final String JMX_QUERY_FALL_BACK_TO_ATTRIBUTE_FOR_OPERATION = "jmx-query-fallback-to-attribute-for-operation";
}

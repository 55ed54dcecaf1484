/*
 * Names shared by the agent diagnostics service: its service name, configuration keys for thread
 * dumps, the shutdown hook, the memory monitor, call tracing and map tracking, plus the
 * thread-dump logger name and two log file names.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.spi;

/**
 * Constants used by the Agent diagnostics Service
 *
 */
public interface IAgentDiagnosticsServiceConstants {
    String SERVICE_NAME = "AgentDiagnosticsService";

    String ENABLE_THREAD_DUMP = "enable-thread-dump";
    String DUMP_ALL_THREADS = "dump-all-threads";
    String THREAD_DUMP_INTERVAL = "thread-dump-interval";
    String ENABLE_SHUTDOWN_HOOK = "enable-shutdown-hook";

    String THREAD_DUMP_LOGGER = "thread-dump-logger";
    /**
     * These two values are file names, not configuration keys, unlike their neighbours.
     */
    String THREAD_DUMP_LOG_FILE = "thread-dump.log";
    String SHUTDOWN_LOG_FILE = "jvm-shutdown.log";

    String ENABLE_MEMORY_MONITOR = "memory-monitoring-enable";
    /**
     * The key text says minutes, while SizeReporter uses the stored interval as a count of its own
     * runs.
     */
    String MEMORY_MONITOR_INTERVAL = "memory-monitoring-interval-in-minutes";

    String MEMORY_MONITOR_CLASS_FILTER = "memory-monitor-class-filter";
    String MEMORY_MONITOR_CLASSES = "memory-monitor-classes";
    String MEMORY_MONITOR_METHODS = "memory-monitor-methods";
    String MEMORY_MONITOR_STATIC_FIELDS = "memory-monitor-static-fields";
    String MEMORY_CALCULATOR = "memory-calculator";
    String MEMORY_MONITOR_MAX_DEPTH = "memory-monitor-max-depth";
    /**
     * Pairs with setMemoryMonitorTotalObjects in AgentDiagnosticConfig, as the max-depth key pairs
     * with setMemoryMonitorMaxDepth.
     */
    String MEMORY_MONITOR_TOTAL_OBJECTS = "memory-monitor-total-objects"; 
    String CALL_TRACE_METHODS = "call-tracer-methods";

    String MEMORY_MONITOR_ENABLE_OBJECT_LOGGING = "memory-monitor-enable-object-logging";
    String MEMORY_MONITOR_OBJECTS_TO_LOG = "memory-monitor-objects-to-log";
    String MEMORY_MONITOR_ENABLE_OBJECT_CONTENT_LOGGING = "memory-monitor-enable-object-content-logging";

    String AD_CONCURRENT_HASH_MAP_TRACKER_ENABLED = "agent-track-ad-concurrent-hash-maps";
    String TIME_INTERCEPTORS = "debug-time-interceptors";
}

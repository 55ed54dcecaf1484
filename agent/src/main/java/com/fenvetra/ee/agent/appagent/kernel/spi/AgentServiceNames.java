/*
 * String constants naming the agent's services, grouped by comment into collection services, agent
 * services, the multi-agent manager and resource monitoring. The constants are matched as plain
 * strings, so each value must stay unique and unchanged. Two constants sharing a value would be
 * indistinguishable, and renaming a value breaks every lookup that uses the old text.
 */
package com.fenvetra.ee.agent.appagent.kernel.spi;

/** 
 * 
 * Names of the agent services.
 */
public class AgentServiceNames {

    // Collection Services
    public static final String TRANSACTION_MONITORING_SERVICE_NAME = "TransactionMonitoringService";
    public static final String SNAPSHOT_SERVICE_NAME = "SnapshotService";

    // Agent Services
    public static final String BCI_ENGINE_SERVICE_NAME = "BCIEngine";
    public final static String BCI_FIXER_SERVICE_NAME = "BCIFixer";
    public static final String JMX_SERVICE_NAME = "JMXService";

    public static final String AGENT_DIAGNOSTIC_SERVICE = "AgentDiagnosticsService";
    public static final String JAVA_17_AGENT_SERVICE = "Agent17Service";
    public static final String OBJECT_MONITORING_SERVICE = "ObjectMonitoringService";
    public static final String CLRMETRICS_SERVICE = "CLRMetricsService";
    public static final String DEBUG_LOGGING_SERVICE = "DebugLoggingService";
    public static final String LOGUPLOADERSERVICE_SERVICE = "LogUploaderService";	
    public static final String AGENTOPERATION_SERVICE = "AgentOperationService";
    public static final String AGENT_PROXY_SERVICE = "AgentProxyService";
    public static final String METRIC_SERVICE = "MetricService";
    /**
     * "ResourceMonitoringService" is a different name from AGENT_RESOURCE_MONITOR,
     * "AgentResourceMonitor", declared further down; a lookup must use the right one.
     */
    public static final String RESOURCE_SERVICE = "ResourceMonitoringService";
    /**
     * DynamicService and DynamicServiceManager differ only by their suffix and name separate
     * services.
     */
    public final static String DYNAMIC_SERVICE = "DynamicService";
    public final static String DYNAMIC_SERVICE_MANAGER = "DynamicServiceManager";
    public final static String INSTRUMENTATION_SDK_PLUGIN_MANAGER = "InstrumentationSdkPluginManager";

    public final static String LOG_PARSER_SERVICE = "LogParserService";
    public final static String DERIVED_METRIC_SERVICE = "DerivedMetricService";

    // Multi agent manager
    public static final String MULTI_AGENT_MANAGER_SERVICE = "MultiAgentManager";
    
    // Resource monitoring service
    public static final String AGENT_RESOURCE_MONITOR = "AgentResourceMonitor";
}

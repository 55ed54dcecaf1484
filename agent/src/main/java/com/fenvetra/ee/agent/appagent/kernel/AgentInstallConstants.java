/*
 * Holds the fixed directory and file names the agent uses for its configuration and logs.
 */
package com.fenvetra.ee.agent.appagent.kernel;

/**
 * Various constants for the Agent
 * 
 */
public class AgentInstallConstants {

    public static final String CONF_DIRECTORY = "conf";

    public static final String LOGS_DIRECTORY = "logs";

    public static final String APP_AGENT_CONFIG_FILE = "app-agent-config.xml";

    public static final String CONTROLLER_INFO_FILE = "controller-info.xml";

    /**
     * File name of the OpenTelemetry configuration, kept alongside the other configuration file
     * names.
     */
    public static final String OPEN_TELEMETRY_CONFIG_FILE = "open-telemetry.yml";
}

package com.fenvetra.ee.agent.appagent.services.multiagentmanager.spi;

/**
 * Names of the multi-agent manager's service properties and of the start properties of one agent.
 */
public interface IMultiAgentManagerConstants
{
    String SERVICE_NAME = "MultiAgentManager";

    // service properties
    String PROP_ENABLED = "enabled";
    /**
     * Service property keys are case-sensitive literal names; a renamed key no longer matches.
     */
    String PROP_NUM_AGENTS = "num.agents";
    String PROP_APP_DRIVER_CLASS_PATH = "app.driver.class.path";
    String PROP_REPLACE_AGENT_CONFIG_XML_FILE = "replace.agent.config.xml.file";
    String PROP_CUSTOM_SERVICE_DIRECTORY_SOURCE = "custom.service.directory.source";
    String PROP_AGENT_CONFIG_XML_FILE_SUBSTITUTION = "agent.config.xml.file.substitution";
    String PROP_SHARE_CLASSES = "share.classes";

    // start properties of one agent
    String START_CONTROLLER_HOST_NAME = "controller.host.name";
    /**
     * The keys for one agent's start properties, as passed to startCustomAgent(Properties).
     */
    String START_CONTROLLER_PORT = "controller.port";
    String START_APP_NAME = "app.name";
    String START_TIER_NAME = "tier.name";
    String START_NODE_NAME = "node.name";
    String START_SSL_ENABLED = "ssl.enabled";
    String START_ACCOUNT_NAME = "account.name";
    String START_ACCOUNT_KEY = "account.key";
    String START_LOGS_DIR = "logs.dir";
}

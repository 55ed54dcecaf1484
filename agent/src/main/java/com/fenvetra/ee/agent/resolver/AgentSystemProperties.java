package com.fenvetra.ee.agent.resolver;

import com.fenvetra.ee.agent.util.AgentSystemUtil;
import com.fenvetra.ee.util.logging.ILogger;

/**
 * Registration switches read from system properties, or else environment variables.
 */
public class AgentSystemProperties
{
    public static final String REUSE_NODE_NAME_PROPERTY = "appdynamics.agent.reuse.nodeName";
    public static final String REUSE_NODE_NAME_ENV = "APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME";
    public static final String REUSE_NODE_NAME_PREFIX_PROPERTY = "appdynamics.agent.reuse.nodeName.prefix";
    public static final String REUSE_NODE_NAME_PREFIX_ENV = "APPDYNAMICS_JAVA_AGENT_REUSE_NODE_NAME_PREFIX";
    public static final String NODE_META_INFO_PROPERTY = "appdynamics.agent.node.metaInfo";
    public static final String NODE_META_INFO_ENV = "APPDYNAMICS_AGENT_NODE_META_INFO";
    public static final String CONTAINER_ID_PROPERTY = "appdynamics.container.id.enabled";
    public static final String CONTAINER_ID_ENV = "APPDYNAMICS_CONTAINER_ID_ENABLED";
    public static final String AWS_INSTANCE_ID_PROPERTY = "appdynamics.aws.instance.id.enabled";
    public static final String AWS_INSTANCE_ID_ENV = "APPDYNAMICS_AWS_INSTANCE_ID_ENABLED";
    public static final String AZURE_INSTANCE_ID_PROPERTY = "appdynamics.azure.instance.id.enabled";
    public static final String AZURE_INSTANCE_ID_ENV = "APPDYNAMICS_AZURE_INSTANCE_ID_ENABLED";
    public static final String GCP_INSTANCE_ID_PROPERTY = "appdynamics.gcp.instance.id.enabled";
    public static final String GCP_INSTANCE_ID_ENV = "APPDYNAMICS_GCP_INSTANCE_ID_ENABLED";

    private final ILogger logger;

    public AgentSystemProperties(ILogger logger)
    {
        this.logger = logger;
    }

    public boolean isNodeReuseEnabled()
    {
        return bool(REUSE_NODE_NAME_PROPERTY, REUSE_NODE_NAME_ENV, "reuse node name", false);
    }

    public String getNodeReusePrefix()
    {
        return AgentSystemUtil.getProperty(REUSE_NODE_NAME_PREFIX_PROPERTY, REUSE_NODE_NAME_PREFIX_ENV,
                "reuse node name prefix", logger);
    }

    /**
     * Name-value pairs describing the node, for example "k1:v1,k2:v2".
     */
    public String getNodeMetaInfo()
    {
        return AgentSystemUtil.getProperty(NODE_META_INFO_PROPERTY, NODE_META_INFO_ENV, "node meta info", logger);
    }

    /**
     * Container ids are reported unless switched off.
     */
    public boolean isContainerIdEnabled()
    {
        return bool(CONTAINER_ID_PROPERTY, CONTAINER_ID_ENV, "container id", true);
    }

    /**
     * Cloud instance ids need a call to the cloud's metadata service, so they are off unless
     * switched on.
     */
    public boolean isAwsInstanceIdEnabled()
    {
        return bool(AWS_INSTANCE_ID_PROPERTY, AWS_INSTANCE_ID_ENV, "aws instance id", false);
    }

    public boolean isAzureInstanceIdEnabled()
    {
        return bool(AZURE_INSTANCE_ID_PROPERTY, AZURE_INSTANCE_ID_ENV, "azure instance id", false);
    }

    public boolean isGCPInstanceIdEnabled()
    {
        return bool(GCP_INSTANCE_ID_PROPERTY, GCP_INSTANCE_ID_ENV, "gcp instance id", false);
    }

    private boolean bool(String property, String env, String description, boolean defaultValue)
    {
        String value = AgentSystemUtil.getProperty(property, env, description, logger);
        return value == null || value.trim().length() == 0 ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}

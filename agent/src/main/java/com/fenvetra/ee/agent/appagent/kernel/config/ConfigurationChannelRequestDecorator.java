/*
 * Fills an agent configuration request with node identity and registration settings, and on an
 * initial registration attempt also adds scrubbed VM arguments, system properties, environment
 * variables and a node meta-info string. The meta-info string is a flat semicolon-separated list
 * in which each entry adds a name and then a value, for example
 * "ProcessID;4711;supportsDevMode;true". Each append helper takes the current string and returns a
 * longer one, or the same one when its data is absent or disabled. The string is parsed into
 * name-value pairs once, after every helper has run.
 */
package com.fenvetra.ee.agent.appagent.kernel.config;

import com.fenvetra.ee.agent.appagent.kernel.AgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.config.xml.ConfigurationChannel;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannelContext;
import com.fenvetra.ee.agent.cloud.CloudInstanceIdGetter;
import com.fenvetra.ee.agent.resolver.AgentRegistrationInfo;
import com.fenvetra.ee.agent.resolver.AgentSystemProperties;
import com.fenvetra.ee.agent.util.AgentSystemInfo;
import com.fenvetra.ee.agent.util.container.ContainerIdExtractor;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataConfig;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.util.NameValuePairConverter;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.string.StringOperations;
import com.fenvetra.ee.util.system.SystemUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationChannelRequestDecorator
{
    private static final String CONTAINER_ID_KEY = "appdynamicsContainerId";
    private static final String HOST_NAME = "appdynamicsHostName";
    /**
     * The min cloud instance id size that is required for a valid id.
     */
    private static final int MIN_CLOUD_INSTANCE_ID_ATTRIBUTE_SIZE = 2;

    private final IADLogger logger;
    /**
     * Supplies the node-reuse switch and the component name used as the fallback reuse prefix.
     */
    private final ConfigurationChannel.ConfigurationContext configContext;
    /**
     * Source of the cloud instance id list that is read during initial registration.
     */
    private final CloudInstanceIdGetter cloudInstanceIdGetter;
    private final AgentSystemProperties agentSystemProperties;

    public ConfigurationChannelRequestDecorator(
            final IADLogger logger,
            final ConfigurationChannel.ConfigurationContext configContext,
            final CloudInstanceIdGetter cloudInstanceIdGetter,
            final AgentSystemProperties agentSystemProperties)
    {
        this.logger = logger;
        this.configContext = configContext;
        this.cloudInstanceIdGetter = cloudInstanceIdGetter;
        this.agentSystemProperties = agentSystemProperties;
    }

    /**
     * Sets a reuse node name prefix only when the configuration context enables node reuse and the
     * node is not ephemeral. The prefix comes from the agent system properties, or from the
     * component name when that property is empty.
     */
    public void setRequestForNodeReuse(
            final IAppAgentConfigurationRequest configRequest,
            final AgentRegistrationInfo agentRegistrationInfo)
    {
        if (configContext.isReuseNodeNode())
        {
            // node reuse does not apply to ephemeral nodes
            if (agentRegistrationInfo.isEphemeralNode())
            {
                logger.warn("Setting 'ephemeral node' is on. Node reuse property will not take effect.");
                // Returning here leaves the request with no reuse prefix at all, so the ephemeral
                // setting wins over node reuse.
                return;
            }

            String autoNodePrefix = agentSystemProperties.getNodeReusePrefix();

            if (StringOperations.isEmpty(autoNodePrefix))
            {
                // use default node reuse prefix
                autoNodePrefix = configContext.getConfigurationChannel().getComponentName();
            }

            logger.info("Setting reuse node name property with prefix [" + autoNodePrefix + "]");
            configRequest.setReuseNodeName(autoNodePrefix);
        }
    }

    /**
     * Copies the node name to the request only when it is non-null, and marks the request
     * ephemeral if the registration says so. It returns the node name, which may be null. An
     * ephemeral node with a null name is still marked, and the log line then shows null.
     */
    public String setRequestForNodeName(
            final IAppAgentConfigurationRequest configRequest,
            final AgentRegistrationInfo latestAgentRegistrationInfo)
    {
        // set node name
        String nodeName = latestAgentRegistrationInfo.getApplicationComponentNodeName();
        if (nodeName != null)
        {
            configRequest.setApplicationComponentNodeName(nodeName);
        }


        if (latestAgentRegistrationInfo.isEphemeralNode())
        {
            configRequest.markEphemeral();
            logger.info("Marking node ephemeral for node name: " + nodeName);
        }
        return nodeName;
    }

    /**
     * Auto resolution is only ever switched on here, never explicitly off. Application name,
     * component name and version are each skipped when null, so the request keeps whatever it
     * already holds for them.
     */
    public void setRequestForOtherAgentSettings(
            final IAppAgentConfigurationRequest configRequest,
            final AgentRegistrationInfo latestAgentRegistrationInfo,
            final String nodeUniqueLocalId,
            final String applicationName,
            final String componentName,
            final String uniqueHostInfo,
            final String installDir,
            final String version)
    {
        configRequest.setHostIdentifyingInfo(uniqueHostInfo, nodeUniqueLocalId);

        configRequest.setInstallDir(installDir);
        configRequest.setForceAgentRegistrationConfig(latestAgentRegistrationInfo.isForceAgentRegistrationConfig());

        if (latestAgentRegistrationInfo.isAutoResolution())
        {
            configRequest.setAutoResolution(true);
        }

        // Set information needed for auto resolution.
        if (applicationName != null)
        {
            configRequest.setApplicationName(applicationName);
        }
        if (componentName != null)
        {
            configRequest.setApplicationComponentName(componentName);
        }
        if (version != null)
        {
            configRequest.setAgentVersion(version);
        }
    }

    /**
     * Does nothing unless the context reports an initial registration attempt. It then builds
     * meta-info in a fixed order: configured meta-info, process id, IP addresses, cloud instance
     * id, container id, host info, dev-mode flag, force-historical flag. Only the first six appear
     * in the progress log line, because the last two are appended after it.
     */
    public void setRequestForInitialAgentRegistrationAttempt(
            final IConfigurationChannelContext context,
            final IAppAgentConfigurationRequest configRequest,
            final SensitiveDataScrubber dataScrubber,
            final IADLogger logger,
            final String[] hostIpAddresses,
            final String uniqueHostInfo)
    {
        // send node meta-info when doing initial agent registration.
        if (context.isInitialAgentRegistrationAttempt())
        {
            configRequest.setInitialAgentRegistrationAttempt();

            // we also send runtime info
            gatherSystemAndEnvProperties(configRequest, dataScrubber);

            String nameValuePairsNodeMetaInfo = agentSystemProperties.getNodeMetaInfo();
            nameValuePairsNodeMetaInfo = appendJvmPidIfPresent(nameValuePairsNodeMetaInfo);
            nameValuePairsNodeMetaInfo = appendHostIpAddressesIfPresent(hostIpAddresses, nameValuePairsNodeMetaInfo);
            nameValuePairsNodeMetaInfo = appendCloudInstanceIdIfEnabled(nameValuePairsNodeMetaInfo);
            nameValuePairsNodeMetaInfo = appendContainerIdIfEnabled(nameValuePairsNodeMetaInfo);
            nameValuePairsNodeMetaInfo = appendUniqueHostInfoIfPresent(nameValuePairsNodeMetaInfo, uniqueHostInfo);
            logger.info("Agent node meta-info thus far: " + nameValuePairsNodeMetaInfo);

            // This is dev-mode prop to be set at the initial registration
            nameValuePairsNodeMetaInfo = appendSupportsDevModeProperty(nameValuePairsNodeMetaInfo);

            nameValuePairsNodeMetaInfo = appendSupportsForceMarkHistoricalPropertyIfEnabled(nameValuePairsNodeMetaInfo);

            setRequestWithMetaInfo(configRequest, logger, nameValuePairsNodeMetaInfo);
        }
    }

    /**
     * Adds one entry whose value is all addresses joined by commas, so two addresses become a
     * single comma-joined value rather than two entries. A null or empty array adds nothing.
     */
    private String appendHostIpAddressesIfPresent(final String[] hostIpAddresses, String nameValuePairsNodeMetaInfo)
    {
        if (hostIpAddresses != null && hostIpAddresses.length > 0)
        {
            // standardizing on a semi-colon between network info and the value, for any kind of network info
            String ipAddressData = "appdynamics.ip.addresses;" + StringOperations.convertToCommaSeparateString(hostIpAddresses);
            nameValuePairsNodeMetaInfo = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, ipAddressData);
        }
        return nameValuePairsNodeMetaInfo;
    }

    /**
     * Sets meta-info on the request only when parsing yields at least one pair, so an empty string
     * leaves the request's meta-info untouched.
     */
    private void setRequestWithMetaInfo(IAppAgentConfigurationRequest configRequest, IADLogger logger, String nameValuePairsNodeMetaInfo)
    {
        NameValuePair[] metaInfo = NameValuePairConverter.DEFAULT_CONVERTER.parseNameValuePairs(nameValuePairsNodeMetaInfo);
        if (metaInfo != null && metaInfo.length > 0)
        {
            logger.info("Detected node meta info: " + CollectionHelper.arrayToString(metaInfo));
            configRequest.setNodeMetaInfo(metaInfo);
        }
    }

    /**
     * The first list element becomes the entry name and the second the value. With fewer than two
     * elements nothing is added, and any further elements are dropped, so a three-element list
     * contributes only its first two.
     */
    private String appendCloudInstanceIdIfEnabled(final String nameValuePairsNodeMetaInfo)
    {
        final List<String> cloudInstanceId = cloudInstanceIdGetter.getCloudInstanceIdSafe();
        if (cloudInstanceId.size() < MIN_CLOUD_INSTANCE_ID_ATTRIBUTE_SIZE)
        {
            return nameValuePairsNodeMetaInfo;
        }
        // Only add the type and ID
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, cloudInstanceId.get(0) + ";" + cloudInstanceId.get(1));
    }

    /**
     * Adds an entry under CONTAINER_ID_KEY only when retrieval is enabled in the agent system
     * properties and the extractor returns a non-empty id. An exception from the extractor is
     * logged and treated as no id, so registration goes on without it.
     */
    private String appendContainerIdIfEnabled(final String nameValuePairsNodeMetaInfo)
    {
        final boolean containerIdEnabled = agentSystemProperties.isContainerIdEnabled();
        logger.info("Container id retrieval enabled: " + containerIdEnabled);
        if (!containerIdEnabled)
        {
            return nameValuePairsNodeMetaInfo;
        }
        String containerId = null;
        try
        {
            containerId = new ContainerIdExtractor(logger).getContainerID();
        }
        catch (final Exception e)
        {
            logger.error("Failed to get container id with exception", e);
        }

        if (StringOperations.isEmpty(containerId))
        {
            return nameValuePairsNodeMetaInfo;
        }

        logger.info("Container id: " + containerId);
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, CONTAINER_ID_KEY+ ";" + containerId);
    }

    /**
     * Each collection is scrubbed in place before it is handed to the request, so each scrub call
     * must stay ahead of its matching setter. Environment variables are first copied into a new
     * HashMap, so scrubbing edits that copy and not the map that AgentSystemInfo returns.
     */
    private void gatherSystemAndEnvProperties(
            final IAppAgentConfigurationRequest configRequest,
            final SensitiveDataScrubber dataScrubber)
    {
        // scrub data from the system property key-value pairs
        String[] vmArgs = AgentSystemInfo.getVMArgs();
        dataScrubber.scrubSystemProperties(vmArgs);

        // set vm startup options
        configRequest.setVmStartupOptions(vmArgs);

        // scrub data from the system properties
        Map<String, String> vmSystemPropertyMap = AgentSystemInfo.getVMSystemProperties();
        dataScrubber.scrubDataMap(vmSystemPropertyMap, SensitiveDataConfig.Type.SYSTEM_PROPERTIES);

        // set the system properties we send
        NameValuePair[] vmSystemProperties = NameValuePair.convertMap(vmSystemPropertyMap);
        configRequest.setVmSystemProperties(vmSystemProperties);
        
        // scrub the environment variables
        Map<String, String> environmentVariables = new HashMap<String, String>();
        environmentVariables.putAll(AgentSystemInfo.getEnvironmentVariables());
        dataScrubber.scrubDataMap(environmentVariables, SensitiveDataConfig.Type.ENVIRONMENT_VARIABLES);
        
        // set environment variables
        configRequest.setEnvironmentVariables(NameValuePair.convertMap(environmentVariables));
    }

    /**
     * Joins with a semicolon unless isEmpty reports the existing string empty, in which case
     * toAppend is returned alone. For example, appending "ProcessID;7" to "" gives "ProcessID;7",
     * and appending it to "a;b" gives "a;b;ProcessID;7".
     */
    private static String appendToNameValuePairsNodeMetaInfo(final String existing, final String toAppend)
    {
        return StringOperations.isEmpty(existing) ? toAppend : (existing + ";" + toAppend);
    }

    /**
     * Appends dev mode property in case this agent is java/dot net agent
     *
     * @param nameValuePairsNodeMetaInfo existing node metainfo added to.
     * @return appended parameter
     */
    private String appendSupportsDevModeProperty(final String nameValuePairsNodeMetaInfo)
    {
        String value = nameValuePairsNodeMetaInfo;
        if (AgentProperties.getInstance().isJavaAgent() || AgentProperties.getInstance().isDotNet())
        {
            value = appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "supportsDevMode;true");
        }
        return value;
    }

    /**
     * The reuse check reads agentSystemProperties, not the configuration context consulted by
     * setRequestForNodeReuse, so the two checks use different sources.
     */
    private String appendSupportsForceMarkHistoricalPropertyIfEnabled(final String nameValuePairsNodeMetaInfo)
    {
        // node should be marked historical only if cron.vm=true is passed as sys prop and node reuse is on
        boolean cronVMEnabled = StringOperations.getBooleanStr("appdynamics.cron.vm");
        boolean nodeNameReuseEnabled = agentSystemProperties.isNodeReuseEnabled();
        if( cronVMEnabled && nodeNameReuseEnabled )
        {
            return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "force-mark-node-historical;true");
        }

        return nameValuePairsNodeMetaInfo;
    }

    /**
     * Adds a ProcessID entry holding the VM process id. The entry is omitted for a .NET agent, or
     * when the id comes back empty.
     */
    private String appendJvmPidIfPresent(final String nameValuePairsNodeMetaInfo)
    {
        // When running in .NET space, we don't send to controller the java process id.
        // That would make no sense for .NET agents.
        if (AgentProperties.getInstance().isDotNet())
        {
            return nameValuePairsNodeMetaInfo;
        }
        String vmpid = SystemUtils.getVMPID(logger);
        if (StringOperations.isEmpty(vmpid))
        {
            return nameValuePairsNodeMetaInfo;
        }
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, "ProcessID;" + vmpid);
    }

    /**
     * Adds the host info under the HOST_NAME key unless it is empty.
     */
    private String appendUniqueHostInfoIfPresent(final String nameValuePairsNodeMetaInfo, final String uniqueHostInfo)
    {
        if (StringOperations.isEmpty(uniqueHostInfo))
        {
            return nameValuePairsNodeMetaInfo;
        }
        return appendToNameValuePairsNodeMetaInfo(nameValuePairsNodeMetaInfo, HOST_NAME + ";" + uniqueHostInfo);
    }
}

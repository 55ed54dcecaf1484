/*
 * Resolves backends from the controller's binary IP config and keeps the IP config timestamp in
 * the shared ExitCallRegistry between polls. updateAppAgentConfigurationRequest stamps each
 * outgoing request with that stored timestamp, or with -1 when a full update is asked for.
 * serviceConfigChanged stores the timestamp that arrives with the binary config, so the next
 * request carries it. isApplicable accepts a response that has a binary config or any deleted
 * backends. transform flattens the nested component-to-backend-to-resolution map into a
 * ResolvedExitInfo, wraps it in an AgentExitInfo and adds the deleted backends.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.rest.controller.request.MachinesIPPortConfig;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.Map;
import java.util.Set;

public class LegacyBackendResolver extends ABackendResolverStrategy
{
    /**
     * Public and static, so every instance and any outside caller writes to this same logger.
     */
    public static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.LegacyBackendResolver");

    @Override
    protected IADLogger getLogger()
    {
        return logger;
    }


    public LegacyBackendResolver(ExitCallRegistry exitCallRegistry) {
        super(exitCallRegistry);
    }

    @Override
    public String getDescription()
    {
        return "[ LegacyBackendResolver ]";
    }

    /**
     * Returns true if the controller responded with the binary IP config or with deleted backends.
     */
    @Override
    public boolean isApplicable(IAppAgentConfigurationRequest response)
    {
        // A binary config counts even if its resolution map is null or empty.
        if (response.getBinaryIPConfig() != null) {
            return true;
        }

        Map<String, Set<Long>> deletedEntities = response.getDeletedEntities();
        if (deletedEntities == null) {
            return false;
        }

        // The deleted-entities map is keyed by the string form of the entity type, so backends are
        // looked up under EntityType.BACKEND.toString().
        Set<Long> deletedBackends = deletedEntities.get(EntityType.BACKEND.toString());
        if (deletedBackends == null || deletedBackends.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest request)
    {
        if (request.isFullConfigUpdateRequested())
        {
            // A full config update sends -1 in place of the stored timestamp, so the registry
            // value is left untouched.
            request.setIPConfigurationTimeStamp(-1);
        }
        else
        {
            // This is the value stored by serviceConfigChanged from the previous response carrying
            // a binary config.
            long configTimestamp = exitCallRegistry.getControllerConfigTimestamp();
            if (logger.isTraceEnabled()) {
                logger.trace("Setting timestamp for appagent configuration request - IP Config[" + configTimestamp + "]");
            }
            request.setIPConfigurationTimeStamp(configTimestamp);
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest response)
    {
        // Base-class handling runs before the new timestamp is stored.
        super.serviceConfigChanged(response);

        MachinesIPPortConfig config = response.getBinaryIPConfig();
        if (config != null)
        {
            // Store the controller config timestamp
            exitCallRegistry.setControllerConfigTimestamp(config.getTimestamp());
        }
    }

    @Override
    public AgentExitInfo transform(IAppAgentConfigurationRequest response)
    {
        MachinesIPPortConfig config = response.getBinaryIPConfig();   // the request is assumed as valid
        // Stays null when there is no binary config, for example a response that only deletes
        // backends; the AgentExitInfo is then built with null resolved info but still gets the
        // deleted backends.
        ResolvedExitInfo resolvedExitInfo = null;
        if (config != null)
        {
            resolvedExitInfo = new ResolvedExitInfo();
            Map<Long, Map<Long, NodeResolutionInfo[]>> componentIdVsBackendIdVsResolutionInfo = config.getComponentIdVsUnresolvedIdVsResolutionInfo();

            ExitCallInfo exitCallInfo;
            ADLong componentIdADLong, exitIdADLong;
            NodeResolutionInfo resolutionInfo;

            if (logger.isDebugEnabled()) {
                logger.debug("Node resolution info: " + componentIdVsBackendIdVsResolutionInfo);
            }
            if (componentIdVsBackendIdVsResolutionInfo != null)
            {
                // Example: {7 -> {42 -> [r1, r2]}} gives two ExitCallInfo keys, both mapped to
                // ExitComponent(7, 42), and addExitTrackerMapping runs twice for that same pair.
                for (long componentId : componentIdVsBackendIdVsResolutionInfo.keySet())
                {
                    Map<Long, NodeResolutionInfo[]> backendIdVsResolutionInfo =
                        componentIdVsBackendIdVsResolutionInfo.get(componentId);

                    for (long backendId : backendIdVsResolutionInfo.keySet())
                    {
                        for (NodeResolutionInfo currentResolutionInfo : backendIdVsResolutionInfo.get(backendId))
                        {
                            resolutionInfo = currentResolutionInfo;
                            Map<String, String> resolutionMap = NameValuePair
                                .convertNameValuePairsToMap(resolutionInfo.getProperties());
                            exitCallInfo = new ExitCallInfo(resolutionInfo.getExitPointType(), resolutionMap);
                            exitCallInfo.setExitPointSubtype(resolutionInfo.getExitPointSubtype());
                            componentIdADLong = new ADLong(componentId);
                            exitIdADLong = new ADLong(backendId);
                            // The map is a HashMap keyed by ExitCallInfo, so a later equal exit
                            // call replaces the earlier component mapping.
                            resolvedExitInfo.getResolvedExitCallVsExitComponent().put(exitCallInfo,
                                                                                      new ExitComponent(componentIdADLong, exitIdADLong));
                            // The false flag matches the app-component path in the small-profile
                            // resolver, where true is used only for foreign apps.
                            addExitTrackerMapping(resolvedExitInfo, componentIdADLong, exitIdADLong, false);
                            resolvedExitInfo.getPreviouslyUnresolvedExitCallInfoSet().add(exitCallInfo);
                        }
                    }
                }
            }
        }

        AgentExitInfo agentExitInfo =  new AgentExitInfo(resolvedExitInfo);
        // Deleted backends are added whether or not a binary config was present.
        agentExitInfo.getBackendsToRemove().addAll(getDeletedBackendSet(response));

        return agentExitInfo;
    }
}

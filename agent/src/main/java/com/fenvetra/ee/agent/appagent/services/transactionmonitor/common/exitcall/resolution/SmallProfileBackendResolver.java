/*
 * Resolves backends from the controller's exit call info response, which, unlike the binary IP
 * config, also carries cross-app and federated resolutions. transform fills one ResolvedExitInfo
 * in a fixed order: regular resolution info, then cross-app info, then federated backends when the
 * monitoring service supports federated correlation, then self-resolved backends. Because all
 * passes write to the same maps, a later pass overwrites an equal exit call from an earlier one.
 * Deleted backends from the response are always added to the resulting AgentExitInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitFederatedAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitForeignAppComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederatedBackendResolution;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.FederatedResolvedBackendResolution;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.ExitCallInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmallProfileBackendResolver extends ASizedProfileBackendResolver {
    private static final IADLogger logger = ADLoggerFactory
        .getLogger("com.fenvetra.CONFIG.SmallProfileBackendResolver");

    /**
     * Used only to check whether federated correlation is supported.
     */
    private final TransactionMonitoringService tms;

    public SmallProfileBackendResolver(ExitCallRegistry registry, TransactionMonitoringService tms) {
        super(registry);
        this.tms = tms;
    }

    @Override
    public String getDescription() {
        return "[ SmallProfileBackendResolver ]";
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    /**
     * Returns true if the controller responded with the exitcall info or with deleted backends.
     */
    @Override
    public boolean isApplicable(IAppAgentConfigurationRequest response) {
        // The wrapper may be present with a null inner exit call info; only a non-null inner info
        // makes the response applicable by itself.
        AppAgentExitCallInfo exitCallInfoResponse = response.getExitCallInfoResponse();
        if (exitCallInfoResponse != null) {
            ExitCallInfo exitCallInfo = exitCallInfoResponse.getExitCallInfo();
            if (exitCallInfo != null) return true;
        }

        Map<String, Set<Long>> deletedEntities = response.getDeletedEntities();
        if (deletedEntities == null) {
            return false;
        }

        Set<Long> deletedBackends = deletedEntities.get(EntityType.BACKEND.toString());
        if (deletedBackends == null || deletedBackends.isEmpty()) {
            return false;
        }
        return true;
    }

    @Override
    public AgentExitInfo transform(IAppAgentConfigurationRequest response) {
        // Stays null when the response has no inner exit call info, so only deleted backends reach
        // the result.
        ResolvedExitInfo resolvedExitInfo = null;
        AppAgentExitCallInfo agentExitCallInfo = response.getExitCallInfoResponse();
        if (agentExitCallInfo != null) {
            ExitCallInfo exitCallInfo = agentExitCallInfo.getExitCallInfo();

            if (exitCallInfo != null) {
                resolvedExitInfo = new ResolvedExitInfo();

                UnresolvedBackendCallInfo[] backendCallInfos = exitCallInfo.getResolutionInfo();
                if (backendCallInfos != null) {
                    processUnresolvedBackendCallInfo(backendCallInfos, resolvedExitInfo);
                }

                UnresolvedBackendCallInfo[] crossAppBackends = exitCallInfo.getCrossAppResolutionInfo();
                if (crossAppBackends != null) {
                    // Cross-app entries go through the same routine; a positive destination app id
                    // on an entry without a component id makes it a foreign-app mapping.
                    processUnresolvedBackendCallInfo(crossAppBackends, resolvedExitInfo);
                }

                // Federated backends are ignored entirely unless the service reports federated
                // correlation support.
                if (tms.isSupportFederatedCorrelation()) {
                    List<FederatedResolvedBackendResolution> federatedBackends = exitCallInfo.getFederatedResolvedBackends();
                    if (federatedBackends != null) {
                        processFederatedBackends(federatedBackends, resolvedExitInfo);
                    }
                }

                // Runs whenever the inner exit call info is present, even if all three sources
                // were null.
                trackSelfResolvedBackends(response, resolvedExitInfo);
            }
        }

        AgentExitInfo agentExitInfo = new AgentExitInfo(resolvedExitInfo);
        agentExitInfo.getBackendsToRemove().addAll(getDeletedBackendSet(response));

        return agentExitInfo;
    }

    private boolean isDoNotResolve(NodeResolutionInfo nodeResolutionInfo) {
        // A null resolution info counts as resolvable, not as doNotResolve.
        return nodeResolutionInfo != null && nodeResolutionInfo.isDoNotResolve();
    }

    /**
     * IMPORTANT NOTE: 1) Call must be processed based on the following rules - Each exit call info MUST belong to an
     * app component if it's not a cross-app call. - Each exit call info MUST belong to an foreign app if it's a cross
     * app call. - If none of the above is true, then the object is ignored. 2) Items that are marked "doNotResolve"
     * are collected as backends to unresolve. These items do not need to go through the process of assigning an exit
     * component id or a foreign app id.
     *
     * @param unresolvedBackendCallInfoArray
     *            the unresolved backends to process
     * @param resolvedExitInfo
     *            the parent object to hold each resolved exit entry
     */
    private void processUnresolvedBackendCallInfo(UnresolvedBackendCallInfo[] unresolvedBackendCallInfoArray,
            ResolvedExitInfo resolvedExitInfo) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo convertedExitCallInfo;
        ADLong componentIdADLong, exitIdADLong, appAgentIdADLong;
        NodeResolutionInfo resolutionInfo;
        for (UnresolvedBackendCallInfo backendCallInfo : unresolvedBackendCallInfoArray) {
            if (backendCallInfo == null) {
                logger.warn("Backend call info is null. This instance will be skipped");
                continue;
            }
            long backendId = backendCallInfo.getId();
            if (backendId <= 0) {
                logger.warn("Backend ID must be greater than zero. This instance will be skipped");
                continue;
            }
            long componentId = backendCallInfo.getApplicationComponentId();
            long crossAppId = backendCallInfo.getDestinationApplicationId();
            boolean isDoNotResolveValue = isDoNotResolve(backendCallInfo.getResolutionInfo());

            // Logic Implements 1) mentioned in java docs
            if (componentId <= 0 && crossAppId <= 0 && !isDoNotResolveValue) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Component ID and App ID were not returned for: " +
                        backendCallInfo + ". This instance will be skipped.");
                }
                continue;
            }

            // Begin processing
            resolutionInfo = backendCallInfo.getResolutionInfo();
            // The exit call is rebuilt as the agent-side ExitCallInfo from the exit point type,
            // its properties converted to a map, and the subtype, and that becomes the map key.
            convertedExitCallInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(
                resolutionInfo.getExitPointType(),
                NameValuePair.convertNameValuePairsToMap(resolutionInfo.getProperties()));
            convertedExitCallInfo.setExitPointSubtype(resolutionInfo.getExitPointSubtype());

            exitIdADLong = new ADLong(backendId);
            // doNotResolve entries skip component assignment and, unlike resolved ones, are not
            // added to the previously unresolved set.
            if (isDoNotResolveValue) {
                resolvedExitInfo.getResolvedExitCallVsExitComponentToBeUnresolved().put(convertedExitCallInfo,
                    new ExitComponent(exitIdADLong));
            }
            else {
                // When both ids are positive, the component id wins and the cross-app id is
                // ignored.
                if (componentId > 0) {
                    componentIdADLong = new ADLong(componentId);
                    ExitComponent exitComponent = new ExitComponent(componentIdADLong, exitIdADLong);
                    resolvedExitInfo.getResolvedExitCallVsExitComponent().put(convertedExitCallInfo, exitComponent);
                    addExitTrackerMapping(resolvedExitInfo, componentIdADLong, exitIdADLong, false);
                }
                else {
                    appAgentIdADLong = new ADLong(crossAppId);
                    resolvedExitInfo.getResolvedExitCallVsExitComponent().put(convertedExitCallInfo,
                        new ExitForeignAppComponent(appAgentIdADLong.toString(), exitIdADLong));
                    // The true flag marks this tracker mapping as a foreign-app mapping rather
                    // than a component one.
                    addExitTrackerMapping(resolvedExitInfo, appAgentIdADLong, exitIdADLong, true);
                }
                // Only entries resolved to a component or a foreign app are recorded as previously
                // unresolved.
                resolvedExitInfo.getPreviouslyUnresolvedExitCallInfoSet().add(convertedExitCallInfo);
            }
        }
    }

    /**
     * Every entry is converted without skipping: each must carry unresolved backend call info with
     * resolution info, and a federated backend resolution.
     */
    private void processFederatedBackends(List<FederatedResolvedBackendResolution> federatedBackends,
            ResolvedExitInfo resolvedExitInfo) {
        com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo convertedExitCallInfo;
        NodeResolutionInfo resolutionInfo;
        ADLong exitIdADLong, appAgentIdADLong;
        for (FederatedResolvedBackendResolution federatedResolvedBackend : federatedBackends) {
            resolutionInfo = federatedResolvedBackend.getUnresolvedBackendCallInfo().getResolutionInfo();
            convertedExitCallInfo = new com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo(
                resolutionInfo.getExitPointType(),
                NameValuePair.convertNameValuePairsToMap(resolutionInfo.getProperties()));
            convertedExitCallInfo.setExitPointSubtype(resolutionInfo.getExitPointSubtype());

            FederatedBackendResolution federatedBackendResolution = federatedResolvedBackend
                    .getFederatedBackendResolution();
            exitIdADLong = new ADLong(federatedBackendResolution.getUnresolvedBackEndID());
            // The app id string must parse as a long; otherwise Long.parseLong throws
            // NumberFormatException, which leaves this loop and transform.
            appAgentIdADLong = new ADLong(Long.parseLong(federatedBackendResolution.getAppId()));
            // Since this pass runs after the regular and cross-app ones, an equal exit call key
            // replaces their mapping with the federated component.
            resolvedExitInfo.getResolvedExitCallVsExitComponent().put(convertedExitCallInfo,
                    new ExitFederatedAppComponent(federatedBackendResolution.getFederatedApplicationEntityId(),
                            federatedBackendResolution.getAcctGuid(),
                            federatedBackendResolution.getAppId(), exitIdADLong));

            // Federated trackers use their own mapping call, which takes the account guid along
            // with the app id and exit id; these entries are not added to the previously
            // unresolved set.
            addFederatedExitTrackerMapping(resolvedExitInfo, federatedBackendResolution.getAcctGuid(),
                    appAgentIdADLong, exitIdADLong);
        }
    }
}

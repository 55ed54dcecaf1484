/*
 * Resolves backends from a response that answers the submitted backend ids with a parallel array
 * of component ids. transform pairs the two arrays by position, then walks the registry's
 * unresolved exit calls, plus its resolved ones when re-resolution is on. Each call is sorted by
 * the component id it gets back: a positive id resolves it, 0 leaves it, -1 marks the backend for
 * removal, and -2 maps the call back to its backend. Re-resolution is a static flag shared by
 * every instance and reset to match each response. The result also carries exit trackers and
 * self-resolved ids.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitCallInfo;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ExitComponent;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.CopyOnWriteMap;

import java.util.HashMap;
import java.util.Map;

public class LargeProfileBackendResolver extends ASizedProfileBackendResolver {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.CONFIG.LargeProfileBackendResolver");

    /**
     * Sentinel values the controller may return in place of a positive component id.
     * processBackendResolution branches on each one.
     */
    private static final long UNRESOLVED_COMPONENT_ID = 0;
    private static final long BACKEND_REMOVED = -1;
    private static final long DO_NOT_RESOLVE_BACKEND = -2;

    /**
     * Static and volatile, so it is shared by all instances and readable through
     * isReResolutionEnabled from any thread. It is only written from transform.
     */
    private static volatile boolean reResolutionEnabled = false;

    public static boolean isReResolutionEnabled() {
        return reResolutionEnabled;
    }

    protected void setReResolutionEnabled(boolean resolutionEnabled) {
        reResolutionEnabled = resolutionEnabled;
    }


    public LargeProfileBackendResolver(ExitCallRegistry exitCallRegistry) {
        super(exitCallRegistry);
    }

    @Override
    public String getDescription() {
        return "[ LargeProfileBackendResolver ]";
    }

    @Override
    protected IADLogger getLogger() {
        return logger;
    }

    @Override
    public boolean isApplicable(IAppAgentConfigurationRequest response) {
        AppAgentExitCallInfo exitCallInfoResponse = response.getExitCallInfoResponse();
        if (exitCallInfoResponse == null) {
            return false;
        }
        // Applicable only when the response has exit-call info with a component id array, even an
        // empty one.
        return exitCallInfoResponse.getResolvedBackendComponentIds() != null;
    }

    @Override
    public AgentExitInfo transform(IAppAgentConfigurationRequest response) {

        AppAgentExitCallInfo agentExitCallInfo = response.getExitCallInfoResponse();
        // Only checked with assertions enabled. Reached through the delegate, isApplicable already
        // guarantees a non-null value.
        assert agentExitCallInfo != null : "AppAgentExitCallInfo is null!";

        // Returning null makes the base class publish a null AgentExitInfo to the registry.
        if (backendIdsToResolve == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("No backend ids to resolve");
            }
            return null;
        }

        long[] componentIds = agentExitCallInfo.getResolvedBackendComponentIds();
        // Cannot be null when reached through isApplicable, but transform is public and may be
        // called directly.
        if (componentIds == null) {
            logger.warn("No Tier resolution data received");
            return null;
        }

        // Pairing is by position, so the counts must match. For example, ids [11,12,13] with
        // components [4,0] skip the whole round and publish null.
        if (backendIdsToResolve.length != componentIds.length) {
            logger.warn("Number of returned componentIds does not match the number of backendIds submitted. Will skip backend resolution for this iteration");
            return null;
        }

        // Build Backend to Component Id Map
        Map<ADLong, ADLong> backendVsComponent = new HashMap<ADLong, ADLong>();
        for (int i = 0; i < backendIdsToResolve.length; i++) {
            // For example, ids [11,12] with components [4,-1] give {11→4, 12→-1}. A repeated
            // backend id keeps its last component.
            backendVsComponent.put(new ADLong(backendIdsToResolve[i]), new ADLong(componentIds[i]));
        }

        ResolvedExitInfo resolvedExitInfo = new ResolvedExitInfo();
        AgentExitInfo agentExitInfo = new AgentExitInfo(resolvedExitInfo);

        // Together with the next check, this leaves the flag equal to the response's setting, and
        // logs only when the flag changes.
        if (!isReResolutionEnabled() && agentExitCallInfo.isBackendReresolutionEnabledForLargeController()) {
            setReResolutionEnabled(true);
            logger.info("Backend Re-resolution has been enabled for Large Strategy");
        }

        if (isReResolutionEnabled() && !agentExitCallInfo.isBackendReresolutionEnabledForLargeController()) {
            setReResolutionEnabled(false);
            logger.info("Backend Re-resolution has been disabled for Large Strategy");
        }

        /*
         * Populate the exit trackers only when backend re-resolution is enabled
         */
        if (isReResolutionEnabled()) {
            // Trackers are added for every pair where both ids are positive, whether or not the
            // registry holds an exit call for that backend.
            for (Map.Entry<ADLong, ADLong> entry : backendVsComponent.entrySet()) {
                ADLong backendId = entry.getKey();
                ADLong componentId = entry.getValue();
                if (backendId.get() > 0 && componentId.get() > 0) {
                    addExitTrackerMapping(resolvedExitInfo, componentId, backendId, false);
                }
            }
        }

        // Handle unresolved backends
        Map<ExitCallInfo, AExitComponent> copyOfUnresolvedExitCallVsExitComponent = new HashMap<ExitCallInfo, AExitComponent>(this.exitCallRegistry.getUnresolvedBackendMap());
        if (copyOfUnresolvedExitCallVsExitComponent.size() > 0) {
            processBackendResolution(copyOfUnresolvedExitCallVsExitComponent, backendVsComponent, resolvedExitInfo, agentExitInfo);
        }

        // Handle resolved backends for re-resolution
        CopyOnWriteMap<ExitCallInfo, AExitComponent> resolvedExitCallVsExitComponent = this.exitCallRegistry.getResolvedExitCallVsExitComponent();
        // Already-resolved calls are revisited only with re-resolution on, so a new component for
        // a resolved backend is picked up only then.
        if (resolvedExitCallVsExitComponent.size() > 0 && isReResolutionEnabled()) {
            processBackendResolution(resolvedExitCallVsExitComponent, backendVsComponent, resolvedExitInfo, agentExitInfo);
        }

        // Runs on every successful transform, so self-resolution is enabled even when no backend
        // changed.
        trackSelfResolvedBackends(response, resolvedExitInfo);
        return agentExitInfo;
    }

    private void processBackendResolution(Map<ExitCallInfo, AExitComponent> exitCallVsExitComponent, Map<ADLong, ADLong> backendVsComponent, ResolvedExitInfo resolvedExitInfo, AgentExitInfo agentExitInfo) {

        for (Map.Entry<ExitCallInfo, AExitComponent> entry : exitCallVsExitComponent.entrySet()) {
            ExitCallInfo exitCallInfo = entry.getKey();
            AExitComponent component = entry.getValue();
            ADLong backendId = component.getBackendId();
            // Backends not submitted in this round have no answer, and their exit calls are left
            // untouched.
            ADLong componentId = backendVsComponent.get(backendId);
            if (componentId == null) {
                continue;
            }
            long componentIdValue = componentId.get();

            // For example, answer 4: the call is recorded as previously unresolved (even during
            // re-resolution), the shared component gets id "4", and a tracker is mapped.
            if (componentIdValue > 0) {
                resolvedExitInfo.getPreviouslyUnresolvedExitCallInfoSet().add(exitCallInfo);
                component.setComponentId(componentId.toString());

                resolvedExitInfo.getResolvedExitCallVsExitComponent().put(exitCallInfo, component);
                logger.debugParams("Backend ID [{}] is resolved to component ID [{}]", backendId, componentId);
                addExitTrackerMapping(resolvedExitInfo, componentId, backendId, false);
            } else if (componentIdValue == UNRESOLVED_COMPONENT_ID) {
                // The backend is not resolved to any component; leave it as it is.
                logger.debugParams("Backend ID [{}] is marked to be an unresolved component", backendId);
            } else if (componentIdValue == BACKEND_REMOVED) {
                // Only the backend id is recorded; the exit call's entry is not touched here.
                agentExitInfo.getBackendsToRemove().add(backendId.get());
            } else if (componentIdValue == DO_NOT_RESOLVE_BACKEND) {
                // Resolve exit calls to the backend itself
                resolvedExitInfo.getResolvedExitCallVsExitComponentToBeUnresolved().put(exitCallInfo, new ExitComponent(backendId));
            } else {
                // Any other negative value, for example -5, reaches this branch and is skipped.
                logger.warn("Backend ID [" + backendId + "] is associated with an invalid component ID [" + componentId + "]. This resolution will be skipped");
            }
        }
    }
}

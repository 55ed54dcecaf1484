/*
 * Base for backend resolution strategies. serviceConfigChanged runs the subclass's transform on a
 * controller response with the agent's class loader installed as the thread context loader. It
 * then publishes the resulting AgentExitInfo to the shared ExitCallRegistry. The tracker helpers
 * let transform reuse the registry's existing ExitTracker for an exit id when that id's mapping is
 * unchanged, so whatever the tracker holds survives reconfiguration. backendIdsToResolve is
 * mutable per-instance state: subclasses fill it while building a request and read it when
 * transforming the matching response, so those calls must come in that order.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitTracker;
import com.fenvetra.ee.agent.util.javalang.ADLong;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.constants.EntityType;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;
import com.fenvetra.ee.util.enums.EnumHelper;

import java.util.Map;
import java.util.Set;

public abstract class ABackendResolverStrategy implements IBackendResolutionStrategy {

    /**
     * Each concrete strategy supplies its own logger, so the class-loader debug lines here are
     * attributed to it.
     */
    protected abstract IADLogger getLogger();

    protected final ExitCallRegistry exitCallRegistry;

    protected ABackendResolverStrategy(ExitCallRegistry exitCallRegistry) {
        this.exitCallRegistry = exitCallRegistry;
    }

    /**
     * Null until a subclass fills it while building a request.
     */
    protected long [] backendIdsToResolve; 
    /**
     * Shared zero-length array returned instead of null, so callers can loop without a null check.
     */
    protected static final long [] EMPTY_LONG_ARRAY = new long [0];

    /** 
     * This code path is reached, when a resolution strategy has indicated that it is applicable for this controller
     * {@inheritDoc}
     */
    public void serviceConfigChanged(IAppAgentConfigurationRequest response) {
        // Captured before the swap so the finally block can put it back.
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader agentClassLoader = ABackendResolverStrategy.class.getClassLoader();

        getLogger().debug("Setting AgentClassLoader as Context ClassLoader");
        // During transform, lookups through the thread context loader resolve against the agent's
        // loader rather than whatever loader the calling thread had.
        Thread.currentThread().setContextClassLoader(agentClassLoader);
        AgentExitInfo resolvedExitInfo;
        try {
            resolvedExitInfo = this.transform(response);
        } finally {

            if (getLogger().isDebugEnabled()) {
                getLogger().debug("Restoring Context ClassLoader to " + originalClassLoader);
            }
            // Restoring in finally keeps the caller's loader even if transform throws. In that
            // case the registry below is never updated.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
        // Runs after the original loader is back in place. A null returned by transform is handed
        // to the registry unchanged.
        exitCallRegistry.setAgentExitInfo(resolvedExitInfo);
    }

    protected static Set<Long> getDeletedBackendSet(IAppAgentConfigurationRequest response) {
        Map<String, Set<Long>> deletedEntityTypeVsIdSet = response.getDeletedEntities();
        if (deletedEntityTypeVsIdSet != null) {

            // Returns the deleted ids stored under EntityType.BACKEND's key. If the map has no
            // such entry, this is null, unlike the empty set returned when the whole map is null.
            return deletedEntityTypeVsIdSet.get(EnumHelper.getNameForEnumConstant(EntityType.BACKEND, EntityType.BACKEND));
        } else {
            return CollectionHelper.emptySerializableSet();
        }
    }

    /**
     * Try reusing the exit tracker if exit mapping has not changed.
     */
    protected void addExitTrackerMapping(ResolvedExitInfo resolvedExitInfo, ADLong componentIdADLong, ADLong exitIdADLong, boolean componentIdIsAnAppId) {

        // A tracker is reused only if both the component id and the app-id flag match. For
        // example, exit 7 that moved from component 3 to component 5 gets a fresh tracker.
        ExitTracker originalExitTracker = exitCallRegistry.getExitTracker(exitIdADLong);
        // Exit mapping has not changed, so reuse exit tracker
        if (originalExitTracker != null && componentIdADLong.equals(originalExitTracker.getComponentId()) && componentIdIsAnAppId == originalExitTracker.isComponentIdIsAnAppId()) {
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, originalExitTracker);
        } else {
            ExitTracker exitTracker = new ExitTracker(componentIdADLong, componentIdIsAnAppId);
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, exitTracker);
        }
    }

    protected void addFederatedExitTrackerMapping(ResolvedExitInfo resolvedExitInfo, String federatedAccountId, ADLong componentIdADLong, ADLong exitIdADLong) {

        // Federated reuse also requires an equal account id and an old tracker flagged as
        // federated. A matching non-federated tracker is therefore replaced.
        ExitTracker originalExitTracker = exitCallRegistry.getExitTracker(exitIdADLong);
        // Exit mapping has not changed, so reuse exit tracker
        if (originalExitTracker != null && componentIdADLong.equals(originalExitTracker.getComponentId())
            && federatedAccountId.equals(originalExitTracker.getFederatedAccountId())
            && originalExitTracker.isFederatedBackEnd()) {
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, originalExitTracker);
        } else {
            ExitTracker exitTracker = new ExitTracker(federatedAccountId, componentIdADLong);
            resolvedExitInfo.getExitIdVsExitTracker().put(exitIdADLong, exitTracker);
        }
    }

}

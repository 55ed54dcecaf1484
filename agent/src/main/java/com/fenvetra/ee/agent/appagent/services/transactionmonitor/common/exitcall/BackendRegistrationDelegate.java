/*
 * Bridges the exit call registry and the registration exchange with the controller. updateRequest
 * copies new backends, pending self resolutions and pending federated self resolutions from the
 * registry into an outgoing request, and keeps the resolutions it sent in two array fields.
 * processResponse, run once the reply arrives, registers the backends the controller returned,
 * confirms each kept resolution in the registry, and always tells the registry that a response
 * came. The calls must come in that order, because processResponse reads the arrays that
 * updateRequest fills.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall;

import com.fenvetra.ee.agent.appagent.kernel.AgentDelegateFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BTRegistrationResponseObject;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NodeResolutionInfo;
import com.fenvetra.ee.controller.api.dto.UnresolvedBackendCallInfo;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.federation.exitcall.FederatedUnresolvedBackendKey;
import com.fenvetra.ee.rest.controller.request.spi.IBTRegistrationRequest;
import com.fenvetra.ee.util.collections.CollectionHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A backend delegate that uses the exit call registry to register the backends in the transaction monitoring service.
 */
@Singleton
public class BackendRegistrationDelegate implements IBackendDelegate {

    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.BT.BackendRegistrationDelegate");
    /**
     * Snapshot of the self resolution ids put into the last request that had any. It stays null
     * until then and is read by processResponse.
     */
    private Long[] pendingSelfBackendResolutions;
    /**
     * Federated counterpart of the field above, holding the keys sent in the last request that had
     * pending federated resolutions.
     */
    private FederatedUnresolvedBackendKey[] pendingSelfFederatedBackendResolutions;
    private final ExitCallRegistry exitCallRegistry;
    private final IAgentDelegate agentDelegate;


    /**
     * Injection constructor that takes the agent delegate from the static AgentDelegateFactory;
     * the two-argument constructor lets a caller pass one directly.
     */
    @Inject
    public BackendRegistrationDelegate(ExitCallRegistry exitCallRegistry) {
        this(exitCallRegistry, AgentDelegateFactory.getAgentDelegate());
    }

    public BackendRegistrationDelegate(ExitCallRegistry exitCallRegistry, IAgentDelegate agentDelegate) {
        this.exitCallRegistry = exitCallRegistry;
        this.agentDelegate = agentDelegate;
    }

    public ExitCallRegistry getExitCallRegistry() {
        return exitCallRegistry;
    }

    /* @see com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.IBackendDelegate#updateAlreadyRegisteredBackends(java.util.Map)
     */
    public void updateAlreadyRegisteredBackends(Map<Long, NodeResolutionInfo> unresolvedBackendIdVsNodeResolutionInfo) {
        exitCallRegistry.processAlreadyRegisteredBackends(unresolvedBackendIdVsNodeResolutionInfo);
    }

    public void updateRequest(IBTRegistrationRequest request) {

        // send info about new backends
        List<UnresolvedBackendCallInfo> unresolvedBackends = exitCallRegistry.getBackendsToRegister(true);
        // An empty list leaves the request's unresolved backend field untouched instead of setting
        // an empty list.
        if (unresolvedBackends.size() > 0) {
            request.setUnresolvedBackendCallInfos(unresolvedBackends);
            if (logger.isDebugEnabled()) {
                logger.debug("Sending backends to register " + CollectionHelper.collectionToString(unresolvedBackends));
            }
        }

        // send info about self resolutions if any
        if (exitCallRegistry.getPendingSelfBackendResolutions().size() != 0) {
            Collection<Long> backendToResolve = exitCallRegistry.getPendingSelfBackendResolutions();
            // The array keeps the ids sent here so that processResponse can confirm them after the
            // reply.
            this.pendingSelfBackendResolutions = (Long[]) CollectionHelper.collectionToArray(exitCallRegistry.getPendingSelfBackendResolutions(), new Long[0]);
            if (logger.isDebugEnabled()) {
                logger.debug("Sending backend-ids to self resolution " + CollectionHelper.collectionToString(backendToResolve));
            }
            request.setBackendCallsToResolve(backendToResolve);
        }

        // Send info about federated self resolutions

        Collection<FederatedUnresolvedBackendKey> pendingFederatedBackendResolutions = exitCallRegistry.getPendingSelfFederatedBackendResolutions();
        if (pendingFederatedBackendResolutions.size() != 0) {
                // The same array is stored for processResponse and placed in the request, so both
                // hold the same keys.
                this.pendingSelfFederatedBackendResolutions = (FederatedUnresolvedBackendKey[]) CollectionHelper.collectionToArray(pendingFederatedBackendResolutions, new FederatedUnresolvedBackendKey[0]);

                if (logger.isDebugEnabled()) {
                    logger.debug("Sending Federated backend-ids for self resolution " + CollectionHelper.collectionToString(pendingFederatedBackendResolutions));
                }
            request.setFederatedUnresolvedBackendsToResolve(pendingSelfFederatedBackendResolutions);
        }
    }

    public void processResponse(BTRegistrationResponseObject responseObject) {
        try {
            Collection<UnresolvedBackendCallInfo> registeredBackends = responseObject.getRegisteredBackends();
            // A null or empty list skips both the registration and the backend info change notice.
            if (registeredBackends != null && registeredBackends.size() > 0) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Backends registered: " + registeredBackends);
                }
                exitCallRegistry.registerBackends(registeredBackends);
                // The notice follows registerBackends and is sent only when at least one backend
                // came back registered.
                agentDelegate.notifyBackendInfoChange();
            }

            if (this.pendingSelfBackendResolutions != null && this.pendingSelfBackendResolutions.length > 0) {
                for (Long resolutionIdSent : pendingSelfBackendResolutions) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Removing resolution " + resolutionIdSent + " to self from the list");
                    }
                    // Each id from the last request is confirmed one at a time. The loop walks the
                    // kept array, not the response, so every id that was sent gets confirmed.
                    exitCallRegistry.registerSelfBackendResolution(resolutionIdSent);
                }
            }
            if (this.pendingSelfFederatedBackendResolutions != null && this.pendingSelfFederatedBackendResolutions.length > 0) {
                for (FederatedUnresolvedBackendKey pendingResolution : pendingSelfFederatedBackendResolutions) {
                    // Each federated key is split into its backend id, upstream account GUID and
                    // upstream app id for the registry call.
                    exitCallRegistry.registerFederatedSelfBackendResolution(pendingResolution.getUnresolvedBackEndID(), pendingResolution.getUpstreamAcctGuid(), pendingResolution.getUpstreamAppId());
                }
            }
        } finally {
            // Placed in finally so the registry gets this notice even when registering backends or
            // resolutions throws.
            exitCallRegistry.onBackendRegistrationResponseReceived();
        }

    }
}

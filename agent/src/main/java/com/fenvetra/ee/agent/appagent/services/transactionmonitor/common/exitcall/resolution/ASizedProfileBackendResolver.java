/*
 * Adds the request/response handshake used when the controller resolves backends. When building a
 * request with no response attached, it snapshots the registry's known backend ids into
 * backendIdsToResolve and sends them with the registry's stored config timestamp. On a response it
 * runs the base transform-and-publish, then stores the returned timestamp. It also copies the ids
 * the controller lists for agent self-resolution into the ResolvedExitInfo.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.rest.controller.request.AppAgentExitCallInfo;
import com.fenvetra.ee.rest.controller.request.spi.IAppAgentConfigurationRequest;

/**
 * Strategies which leverage the Controller to resolve backends to components.
 */
public abstract class ASizedProfileBackendResolver extends ABackendResolverStrategy {

    protected ASizedProfileBackendResolver(ExitCallRegistry exitCallRegistry) {
        super(exitCallRegistry);
    }

    @Override
    public void updateAppAgentConfigurationRequest(IAppAgentConfigurationRequest request) {

        AppAgentExitCallInfo exitCallInfoResponse = request.getExitCallInfoResponse();
        if (exitCallInfoResponse != null) {
            // a response is present, so take the backend ids that were submitted with it
            backendIdsToResolve = exitCallInfoResponse.getExitCallBackendIdsToResolveToComponent();
        } else {
            AppAgentExitCallInfo exitCallInfo = new AppAgentExitCallInfo();
            // The same array is kept and sent, so transform can match the controller's
            // per-position answers back to these ids.
            this.backendIdsToResolve = this.exitCallRegistry.getKnownBackendIds();
            exitCallInfo.setExitCallBackendIdsToResolveToComponent(this.backendIdsToResolve);
            // Sends the timestamp the registry last stored from a response.
            exitCallInfo.setConfigurationTimestamp(exitCallRegistry.getControllerConfigTimestamp());
            request.setExitCallInfoRequest(exitCallInfo);
        }
    }

    @Override
    public void serviceConfigChanged(IAppAgentConfigurationRequest response) {
        // The base call publishes the transformed info first. The timestamp is updated afterwards,
        // and only when the response has exit-call info.
        super.serviceConfigChanged(response);

        AppAgentExitCallInfo exitCallInfoResponse = response.getExitCallInfoResponse();
        if (exitCallInfoResponse != null) {
            exitCallRegistry.setControllerConfigTimestamp(exitCallInfoResponse.getConfigurationTimestamp());
        }

    }

    protected void trackSelfResolvedBackends(IAppAgentConfigurationRequest response, ResolvedExitInfo resolvedExitInfo) {
        // The flag is set even when the response lists no ids.
        resolvedExitInfo.setUseSelfBackendResolutions(true);
        long [] registeredSelfBackendResolutions = getRegisteredSelfBackendResolutions(response);

        for (int i = 0; i < registeredSelfBackendResolutions.length; i++) {
            // Ids are added to whatever the collection already holds; nothing is cleared first.
            resolvedExitInfo.getSelfBackendResolutions().add(registeredSelfBackendResolutions[i]);
        }
    }

    protected static long [] getRegisteredSelfBackendResolutions(IAppAgentConfigurationRequest response) {
        AppAgentExitCallInfo appAgentExitCallInfo = response.getExitCallInfoResponse();
        if (appAgentExitCallInfo != null) {
            long [] agentSelfResolutionBackendIds = appAgentExitCallInfo.getAgentSelfResolutionBackendIds();
            if (agentSelfResolutionBackendIds != null) {
                return agentSelfResolutionBackendIds;
            }
        }
        // Returned both when the response has no exit-call info and when it has no id array.
        return EMPTY_LONG_ARRAY;
    }
}

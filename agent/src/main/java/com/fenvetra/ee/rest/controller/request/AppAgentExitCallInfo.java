package com.fenvetra.ee.rest.controller.request;

import java.io.Serializable;

/**
 * Backend resolution exchanged with the configuration poll. The agent sends the backend ids it
 * wants resolved and the time of the resolution data it holds; the controller answers with the
 * resolution (per backend the tier ids, or the full resolution info), the backends the agent must
 * resolve itself, and whether backends may be resolved again on a large controller.
 */
public class AppAgentExitCallInfo implements Serializable {

    /**
     * Kept fixed so serialized forms stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Minus one means the agent holds no resolution data yet.
     */
    private long configurationTimestamp = -1L;
    private long[] exitCallBackendIdsToResolveToComponent;
    private long[] resolvedBackendComponentIds;
    private long[] agentSelfResolutionBackendIds;
    private ExitCallInfo exitCallInfo;
    private boolean backendReresolutionEnabledForLargeController;

    public AppAgentExitCallInfo() {
    }

    public long getConfigurationTimestamp() {
        return configurationTimestamp;
    }

    public void setConfigurationTimestamp(long configurationTimestamp) {
        this.configurationTimestamp = configurationTimestamp;
    }

    /**
     * The arrays are handed out and taken in without copying. A change made through a caller's
     * array changes this object.
     */
    public long[] getExitCallBackendIdsToResolveToComponent() {
        return exitCallBackendIdsToResolveToComponent;
    }

    public void setExitCallBackendIdsToResolveToComponent(long[] backendIds) {
        this.exitCallBackendIdsToResolveToComponent = backendIds;
    }

    /**
     * Per backend asked for (same order), the tier id it resolves to.
     */
    public long[] getResolvedBackendComponentIds() {
        return resolvedBackendComponentIds;
    }

    /**
     * Backends in this list are for the agent to resolve itself rather than taking the
     * controller's answer.
     */
    public long[] getAgentSelfResolutionBackendIds() {
        return agentSelfResolutionBackendIds;
    }

    public ExitCallInfo getExitCallInfo() {
        return exitCallInfo;
    }

    public boolean isBackendReresolutionEnabledForLargeController() {
        return backendReresolutionEnabledForLargeController;
    }
}

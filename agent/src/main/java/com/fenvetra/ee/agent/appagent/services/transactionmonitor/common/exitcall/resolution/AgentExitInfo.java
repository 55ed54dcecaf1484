/*
 * Result of one transform pass, handed to ExitCallRegistry.setAgentExitInfo. It pairs the resolved
 * exit data with the backend ids the controller reported as removed. The ResolvedExitInfo is fixed
 * at construction. The removal set starts empty and is filled in place through the live set
 * returned by its getter.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.resolution;

import java.util.HashSet;
import java.util.Set;

public class AgentExitInfo {

    private final ResolvedExitInfo resolvedExitInfo;
    /**
     * For example, LargeProfileBackendResolver adds a backend id here when the controller answers
     * -1 for it.
     */
    private final Set<Long> backendsToRemove = new HashSet<Long>();

    public AgentExitInfo(ResolvedExitInfo resolvedExitInfo) {
        this.resolvedExitInfo = resolvedExitInfo;
    }

    public ResolvedExitInfo getResolvedExitInfo() {
        return resolvedExitInfo;
    }

    public Set<Long> getBackendsToRemove() {
        return backendsToRemove;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AgentExitInfo{");
        sb.append("resolvedExitInfo=").append(resolvedExitInfo);
        sb.append(", backendsToRemove=").append(backendsToRemove);
        sb.append('}');
        return sb.toString();
    }
}

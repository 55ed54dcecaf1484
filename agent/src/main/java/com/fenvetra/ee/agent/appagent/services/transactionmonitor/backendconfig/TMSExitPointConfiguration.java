/*
 * Carries the priority-ordered discovery configs handed to an exit point delegate; the list is
 * stored by reference, not copied, so later changes to it show through.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.IExitPointConfiguration;

import java.util.List;

public class TMSExitPointConfiguration implements IExitPointConfiguration {

    private final List<AgentBackendDiscoveryConfig> list;

    public TMSExitPointConfiguration(List<AgentBackendDiscoveryConfig> list) {
        this.list = list;
    }

    public List<AgentBackendDiscoveryConfig> getBackendDiscoveryConfig() {
        return list;
    }
}

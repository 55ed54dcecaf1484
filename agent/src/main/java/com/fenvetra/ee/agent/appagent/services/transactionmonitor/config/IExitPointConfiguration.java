package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig.AgentBackendDiscoveryConfig;

import java.util.List;

/**
 * <p>
 * Configuration for an exit point within the tracer.
 * </p>
 */
public interface IExitPointConfiguration
{
    /**
     * Backend discovery rules that apply at this exit point.
     */
    List<AgentBackendDiscoveryConfig> getBackendDiscoveryConfig();
}

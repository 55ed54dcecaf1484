/*
 * Compares discovery configs by priority, lower first; BackendDiscoveryConfiguration reverses the
 * sorted list to get highest priority first.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

import java.util.Comparator;

/**
 * Orders backend discovery configurations by ascending priority.
 */
public class TMSComparator implements Comparator<AgentBackendDiscoveryConfig> {

    public int compare(AgentBackendDiscoveryConfig o1, AgentBackendDiscoveryConfig o2) {
        return o1.getPriority() - o2.getPriority();
    }
}

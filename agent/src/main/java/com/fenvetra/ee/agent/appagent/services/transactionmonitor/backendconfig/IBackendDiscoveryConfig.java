/*
 * Exposes whether discovery is enabled and whether conditions exist.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.backendconfig;

public interface IBackendDiscoveryConfig {

    boolean isDiscoveryEnabled();

    boolean hasConditions();
}

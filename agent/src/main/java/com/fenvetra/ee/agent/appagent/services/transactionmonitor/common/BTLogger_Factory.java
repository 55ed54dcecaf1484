/*
 * Dagger factory that builds a BTLogger from the injected scheduler manager provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BTLogger_Factory implements Factory<BTLogger> {
    private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

    public BTLogger_Factory(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
        // The assert checks the provider only when JVM assertions are enabled.
        assert agentSchedulerManagerProvider != null;
        this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    }

    /**
     * Each call builds a new BTLogger, and each construction schedules its own periodic summary
     * task.
     */
    public BTLogger get() {
        return new BTLogger(agentSchedulerManagerProvider.get());
    }

    public static Factory<BTLogger> create(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider) {
        return new BTLogger_Factory(agentSchedulerManagerProvider);
    }
}

/*
 * Dagger factory that builds a new InterceptorHealthMediator on every get(), taking the BCI engine
 * and scheduler manager from their providers at that moment. Each construction schedules the
 * mediator's periodic drumbeat task, so repeated get() calls schedule one task per instance.
 */
package com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InterceptorHealthMediator_Factory implements Factory<InterceptorHealthMediator> {
    private final Provider<IBCIEngineService> bciEngineProvider;
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

    public InterceptorHealthMediator_Factory(Provider<IBCIEngineService> bciEngineProvider,
            Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        // These null checks run only when assertions are enabled in the JVM; otherwise null
        // providers are stored silently.
        assert bciEngineProvider != null;
        this.bciEngineProvider = bciEngineProvider;
        assert schedulerManagerProvider != null;
        this.schedulerManagerProvider = schedulerManagerProvider;
    }

    @Override
    public InterceptorHealthMediator get() {
        return new InterceptorHealthMediator(
                bciEngineProvider.get(), schedulerManagerProvider.get());
    }

    public static Factory<InterceptorHealthMediator> create(Provider<IBCIEngineService> bciEngineProvider,
            Provider<IAgentSchedulerManager> schedulerManagerProvider) {
        return new InterceptorHealthMediator_Factory(bciEngineProvider, schedulerManagerProvider);
    }
}

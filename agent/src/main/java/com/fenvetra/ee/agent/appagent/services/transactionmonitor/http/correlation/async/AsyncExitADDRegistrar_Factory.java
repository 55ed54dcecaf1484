/*
 * Dagger factory for AsyncExitADDRegistrar. It keeps the members injector and three providers
 * given at construction. Each get call resolves the channel, the event service factory and the
 * scheduler manager from their providers, constructs a new registrar, and then runs member
 * injection on it. The factory itself caches nothing, so any single-instance behavior depends on
 * how the caller scopes this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncExitADDRegistrar_Factory implements Factory<AsyncExitADDRegistrar>
{
    private final MembersInjector<AsyncExitADDRegistrar> asyncExitADDRegistrarMembersInjector;
    private final Provider<ADDRegistrationChannel> registrationChannelProvider;
    private final Provider<EventGenerationServiceFactory> egsProvider;
    private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

    public AsyncExitADDRegistrar_Factory(MembersInjector<AsyncExitADDRegistrar> asyncExitADDRegistrarMembersInjector,
                                              Provider<ADDRegistrationChannel> registrationChannelProvider,
                                              Provider<EventGenerationServiceFactory> egsProvider,
                                              Provider<IAgentSchedulerManager> schedulerManagerProvider)
    {

        // These null checks run only when the JVM has assertions enabled; otherwise a null
        // provider is stored and fails only when get is called.
        assert asyncExitADDRegistrarMembersInjector != null;

        this.asyncExitADDRegistrarMembersInjector = asyncExitADDRegistrarMembersInjector;

        assert registrationChannelProvider != null;

        this.registrationChannelProvider = registrationChannelProvider;

        assert egsProvider != null;

        this.egsProvider = egsProvider;

        assert schedulerManagerProvider != null;

        this.schedulerManagerProvider = schedulerManagerProvider;
    }

    /**
     * Provider values are fetched in constructor-argument order on every call, and member
     * injection runs after construction, so injected members are not yet set inside the
     * constructor.
     */
    public AsyncExitADDRegistrar get()
    {
        return MembersInjectors.injectMembers(asyncExitADDRegistrarMembersInjector,
                new AsyncExitADDRegistrar(registrationChannelProvider.get(), egsProvider.get(), schedulerManagerProvider.get()));
    }

    /**
     * Static entry point that wraps the four dependencies in a new factory without resolving any
     * of them.
     */
    public static Factory<AsyncExitADDRegistrar> create(MembersInjector<AsyncExitADDRegistrar> asyncExitADDRegistrarMembersInjector,
                                                            Provider<ADDRegistrationChannel> registrationChannelProvider,
                                                            Provider<EventGenerationServiceFactory> egsProvider,
                                                            Provider<IAgentSchedulerManager> schedulerManagerProvider)
    {
        return new AsyncExitADDRegistrar_Factory(asyncExitADDRegistrarMembersInjector, registrationChannelProvider, egsProvider, schedulerManagerProvider);
    }
}

/*
 * Dagger factory that builds Akka220HeaderPropagationInterceptor. It holds one Provider per
 * constructor dependency plus a MembersInjector. Each get() pulls a value from every provider,
 * constructs a new interceptor and then applies members injection to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Akka220HeaderPropagationInterceptor_Factory implements Factory<Akka220HeaderPropagationInterceptor> {
    private final MembersInjector<Akka220HeaderPropagationInterceptor> akka220HeaderPropagationInterceptorMembersInjector;
    private final Provider<TransactionMonitoringService> tmsProvider;
    private final Provider<ThreadLocalManager> threadLocalManagerProvider;
    private final Provider<AkkaConfiguration> akkaConfigurationProvider;

    public Akka220HeaderPropagationInterceptor_Factory(MembersInjector<Akka220HeaderPropagationInterceptor> akka220HeaderPropagationInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {
        // These asserts reject null collaborators only when assertions are enabled; otherwise the
        // null is stored, and a null provider would fail when get() calls it.
        assert akka220HeaderPropagationInterceptorMembersInjector != null;
        this.akka220HeaderPropagationInterceptorMembersInjector = akka220HeaderPropagationInterceptorMembersInjector;
        assert tmsProvider != null;
        this.tmsProvider = tmsProvider;
        assert threadLocalManagerProvider != null;
        this.threadLocalManagerProvider = threadLocalManagerProvider;
        assert akkaConfigurationProvider != null;
        this.akkaConfigurationProvider = akkaConfigurationProvider;
    }

    /**
     * Creates a new instance on each call. The providers are consulted in constructor-argument
     * order, and members injection runs after construction.
     */
    @Override
    public Akka220HeaderPropagationInterceptor get() {
        return MembersInjectors.injectMembers(akka220HeaderPropagationInterceptorMembersInjector, new Akka220HeaderPropagationInterceptor(tmsProvider.get(), threadLocalManagerProvider.get(), akkaConfigurationProvider.get()));
    }

    /**
     * Static entry point equivalent to the constructor, returning the new factory through its
     * Factory interface.
     */
    public static Factory<Akka220HeaderPropagationInterceptor> create(MembersInjector<Akka220HeaderPropagationInterceptor> akka220HeaderPropagationInterceptorMembersInjector, Provider<TransactionMonitoringService> tmsProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaConfiguration> akkaConfigurationProvider) {
        return new Akka220HeaderPropagationInterceptor_Factory(akka220HeaderPropagationInterceptorMembersInjector, tmsProvider, threadLocalManagerProvider, akkaConfigurationProvider);
    }
}

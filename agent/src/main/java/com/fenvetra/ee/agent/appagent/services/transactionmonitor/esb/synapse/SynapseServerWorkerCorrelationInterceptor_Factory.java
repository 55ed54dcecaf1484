/*
 * Builds SynapseServerWorkerCorrelationInterceptor objects for Dagger. Each get() call takes a
 * fresh TraceContextConfiguration from its provider and hands it to the interceptor's constructor.
 * It then runs the stored members injector over the new object before returning it. The static
 * create method only wraps the constructor, so the factory holds no state beyond its two
 * dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SynapseServerWorkerCorrelationInterceptor_Factory implements Factory<SynapseServerWorkerCorrelationInterceptor> {
    private final MembersInjector<SynapseServerWorkerCorrelationInterceptor> synapseServerWorkerCorrelationInterceptorMembersInjector;

    private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

    /**
     * The asserts reject null dependencies only when the JVM runs with assertions enabled;
     * otherwise a null would surface later as an exception inside get().
     */
    public SynapseServerWorkerCorrelationInterceptor_Factory(MembersInjector<SynapseServerWorkerCorrelationInterceptor> synapseServerWorkerCorrelationInterceptorMembersInjector, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
        assert synapseServerWorkerCorrelationInterceptorMembersInjector != null;
        this.synapseServerWorkerCorrelationInterceptorMembersInjector = synapseServerWorkerCorrelationInterceptorMembersInjector;
        assert traceContextConfigurationProvider != null;
        this.traceContextConfigurationProvider = traceContextConfigurationProvider;
    }

    @Override
    public SynapseServerWorkerCorrelationInterceptor get() {  
        // Construction comes before member injection, so fields filled by the injector are not yet
        // set while the constructor runs.
        return MembersInjectors.injectMembers(synapseServerWorkerCorrelationInterceptorMembersInjector, new SynapseServerWorkerCorrelationInterceptor(traceContextConfigurationProvider.get()));
    }

    public static Factory<SynapseServerWorkerCorrelationInterceptor> create(MembersInjector<SynapseServerWorkerCorrelationInterceptor> synapseServerWorkerCorrelationInterceptorMembersInjector, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
        return new SynapseServerWorkerCorrelationInterceptor_Factory(synapseServerWorkerCorrelationInterceptorMembersInjector, traceContextConfigurationProvider);
    }
}

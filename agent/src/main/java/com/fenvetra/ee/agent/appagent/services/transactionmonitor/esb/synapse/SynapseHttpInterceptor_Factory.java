/*
 * Builds SynapseHttpInterceptor instances for the injector. get() takes a
 * TraceContextConfiguration from the provider, passes it to the constructor, then runs the members
 * injector on the new object before returning it. The static create method pairs the two
 * collaborators into a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SynapseHttpInterceptor_Factory implements Factory<SynapseHttpInterceptor> {
  private final MembersInjector<SynapseHttpInterceptor>
      synapseHttpInterceptorMembersInjector;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public SynapseHttpInterceptor_Factory(
      MembersInjector<SynapseHttpInterceptor> synapseHttpInterceptorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with NullPointerException when get() is called.
    assert synapseHttpInterceptorMembersInjector != null;
    this.synapseHttpInterceptorMembersInjector = synapseHttpInterceptorMembersInjector;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public SynapseHttpInterceptor get() {
    // Constructor injection comes first, so the members injector works on a fully constructed
    // object.
    return MembersInjectors.injectMembers(
        synapseHttpInterceptorMembersInjector,
        new SynapseHttpInterceptor(
            traceContextConfigurationProvider.get()
        )
    );
  }

  /**
   * Each call returns a new factory wrapping the given injector and provider.
   */
  public static Factory<SynapseHttpInterceptor> create(
      MembersInjector<SynapseHttpInterceptor> synapseHttpInterceptorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new SynapseHttpInterceptor_Factory(
        synapseHttpInterceptorMembersInjector,
        traceContextConfigurationProvider
    );
  }
}

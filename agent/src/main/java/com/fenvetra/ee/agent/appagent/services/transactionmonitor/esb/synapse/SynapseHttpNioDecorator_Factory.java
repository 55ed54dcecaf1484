/*
 * Builds SynapseHttpNioDecorator instances for the injector. get() takes a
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

public final class SynapseHttpNioDecorator_Factory implements Factory<SynapseHttpNioDecorator> {
  private final MembersInjector<SynapseHttpNioDecorator> synapseHttpNioDecoratorMembersInjector;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public SynapseHttpNioDecorator_Factory(
      MembersInjector<SynapseHttpNioDecorator> synapseHttpNioDecoratorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These asserts run only with assertions enabled; otherwise a null provider fails with
    // NullPointerException when get() is called.
    assert synapseHttpNioDecoratorMembersInjector != null;
    this.synapseHttpNioDecoratorMembersInjector = synapseHttpNioDecoratorMembersInjector;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public SynapseHttpNioDecorator get() {
    // Constructor injection comes first, so the members injector receives a fully constructed
    // decorator.
    return MembersInjectors.injectMembers(
        synapseHttpNioDecoratorMembersInjector,
        new SynapseHttpNioDecorator(traceContextConfigurationProvider.get()));
  }

  /**
   * Each call returns a new factory wrapping the given injector and provider.
   */
  public static Factory<SynapseHttpNioDecorator> create(
      MembersInjector<SynapseHttpNioDecorator> synapseHttpNioDecoratorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new SynapseHttpNioDecorator_Factory(
        synapseHttpNioDecoratorMembersInjector,
        traceContextConfigurationProvider
    );
  }
}

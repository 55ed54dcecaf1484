/*
 * Builds SynapseHttpDecorator for Dagger: get() takes a TraceContextConfiguration from its
 * provider, passes it to the constructor, and then runs the members injector on the new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SynapseHttpDecorator_Factory implements Factory<SynapseHttpDecorator> {
  private final MembersInjector<SynapseHttpDecorator> synapseHttpDecoratorMembersInjector;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public SynapseHttpDecorator_Factory(
      MembersInjector<SynapseHttpDecorator> synapseHttpDecoratorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These null checks work only when the JVM runs with assertions enabled.
    assert synapseHttpDecoratorMembersInjector != null;
    this.synapseHttpDecoratorMembersInjector = synapseHttpDecoratorMembersInjector;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public SynapseHttpDecorator get() {
    // Each call builds a new decorator, which in turn fetches its own transaction monitor and
    // makes its own correlator.
    return MembersInjectors.injectMembers(
        synapseHttpDecoratorMembersInjector,
        new SynapseHttpDecorator(traceContextConfigurationProvider.get()));
  }

  public static Factory<SynapseHttpDecorator> create(
      MembersInjector<SynapseHttpDecorator> synapseHttpDecoratorMembersInjector,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // A static helper that does the same as calling the constructor with both arguments.
    return new SynapseHttpDecorator_Factory(
        synapseHttpDecoratorMembersInjector, traceContextConfigurationProvider);
  }
}

/*
 * Builds SynapseHttpCorrelationInterceptor for Dagger: get() takes a SensitiveDataScrubber from
 * its provider, passes it to the constructor, and then runs the members injector on the new
 * instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.synapse;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SynapseHttpCorrelationInterceptor_Factory implements Factory<SynapseHttpCorrelationInterceptor> {
  private final MembersInjector<SynapseHttpCorrelationInterceptor>
      synapseHttpCorrelationInterceptorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public SynapseHttpCorrelationInterceptor_Factory(
      MembersInjector<SynapseHttpCorrelationInterceptor>
          synapseHttpCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Both null checks work only when the JVM has assertions enabled; without them a null injector
    // or provider is stored and fails later in get().
    assert synapseHttpCorrelationInterceptorMembersInjector != null;
    this.synapseHttpCorrelationInterceptorMembersInjector =
        synapseHttpCorrelationInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public SynapseHttpCorrelationInterceptor get() {
    // Each call makes a new interceptor and asks the provider again for a scrubber; this factory
    // caches neither.
    return MembersInjectors.injectMembers(
        synapseHttpCorrelationInterceptorMembersInjector,
        new SynapseHttpCorrelationInterceptor(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<SynapseHttpCorrelationInterceptor> create(
      MembersInjector<SynapseHttpCorrelationInterceptor>
          synapseHttpCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // A static helper that is the same as calling the constructor with both arguments.
    return new SynapseHttpCorrelationInterceptor_Factory(
        synapseHttpCorrelationInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

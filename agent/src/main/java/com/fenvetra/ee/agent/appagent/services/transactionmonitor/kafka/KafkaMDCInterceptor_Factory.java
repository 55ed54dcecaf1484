/*
 * Dagger factory for KafkaMDCInterceptor. Each get() takes the current NetVizSocketConfiguration
 * from its provider, constructs a new interceptor with it, and runs members injection on that
 * object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.network.NetVizSocketConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaMDCInterceptor_Factory implements Factory<KafkaMDCInterceptor> {
  private final MembersInjector<KafkaMDCInterceptor> kafkaMDCInterceptorMembersInjector;
  private final Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider;

  public KafkaMDCInterceptor_Factory(
      MembersInjector<KafkaMDCInterceptor> kafkaMDCInterceptorMembersInjector,
      Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider) {
    // These null checks run only when JVM assertions are enabled.
    assert kafkaMDCInterceptorMembersInjector != null;
    this.kafkaMDCInterceptorMembersInjector = kafkaMDCInterceptorMembersInjector;
    assert netVizSocketConfigurationProvider != null;
    this.netVizSocketConfigurationProvider = netVizSocketConfigurationProvider;
  }

  /**
   * Nothing is cached here; each call builds a new interceptor.
   */
  @Override
  public KafkaMDCInterceptor get() {
    return MembersInjectors.injectMembers(
        kafkaMDCInterceptorMembersInjector,
        new KafkaMDCInterceptor(
            netVizSocketConfigurationProvider.get()));
  }

  /**
   * Static shorthand for the constructor, with the result typed as Factory.
   */
  public static Factory<KafkaMDCInterceptor> create(
      MembersInjector<KafkaMDCInterceptor> kafkaMDCInterceptorMembersInjector,
      Provider<NetVizSocketConfiguration> netVizSocketConfigurationProvider) {
    return new KafkaMDCInterceptor_Factory(
        kafkaMDCInterceptorMembersInjector, netVizSocketConfigurationProvider);
  }
}

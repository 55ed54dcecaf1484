/*
 * Dagger factory for WMQEntryMarkerInterceptor: get() builds a new instance from the current
 * TransactionMonitoringService and WMQMarkerConfiguration providers, then passes it through the
 * members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WMQEntryMarkerInterceptor_Factory implements Factory<WMQEntryMarkerInterceptor> {
  private final MembersInjector<WMQEntryMarkerInterceptor> wMQEntryMarkerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<WMQMarkerConfiguration> configurationProvider;

  public WMQEntryMarkerInterceptor_Factory(
      MembersInjector<WMQEntryMarkerInterceptor> wMQEntryMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<WMQMarkerConfiguration> configurationProvider) {
    // These asserts fire only when the JVM runs with assertions enabled; otherwise a null provider
    // surfaces later, in get().
    assert wMQEntryMarkerInterceptorMembersInjector != null;
    this.wMQEntryMarkerInterceptorMembersInjector = wMQEntryMarkerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public WMQEntryMarkerInterceptor get() {
    // No caching happens here, so every call yields a fresh interceptor; the configuration
    // provider must hand back the shared WMQMarkerConfiguration, since a separate instance has its
    // own thread-local flag that the get interceptor never sees.
    return MembersInjectors.injectMembers(
        wMQEntryMarkerInterceptorMembersInjector,
        new WMQEntryMarkerInterceptor(tmsProvider.get(), configurationProvider.get()));
  }

  public static Factory<WMQEntryMarkerInterceptor> create(
      MembersInjector<WMQEntryMarkerInterceptor> wMQEntryMarkerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<WMQMarkerConfiguration> configurationProvider) {
    return new WMQEntryMarkerInterceptor_Factory(
        wMQEntryMarkerInterceptorMembersInjector, tmsProvider, configurationProvider);
  }
}

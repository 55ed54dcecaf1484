/*
 * Dagger factory for KafkaMarkerMethodInterceptor. Its get() pulls a TransactionMonitoringService
 * from its provider and constructs a new interceptor, which builds its own transaction helper from
 * that service. It then runs members injection on the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaMarkerMethodInterceptor_Factory
    implements Factory<KafkaMarkerMethodInterceptor> {
  private final MembersInjector<KafkaMarkerMethodInterceptor>
      kafkaMarkerMethodInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  public KafkaMarkerMethodInterceptor_Factory(
      MembersInjector<KafkaMarkerMethodInterceptor> kafkaMarkerMethodInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    // Checked only when assertions are enabled; otherwise a null argument fails later, in get().
    assert kafkaMarkerMethodInterceptorMembersInjector != null;
    this.kafkaMarkerMethodInterceptorMembersInjector =
        kafkaMarkerMethodInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  /**
   * Builds a fresh instance on each call; nothing is cached in the factory.
   */
  @Override
  public KafkaMarkerMethodInterceptor get() {
    return MembersInjectors.injectMembers(
        kafkaMarkerMethodInterceptorMembersInjector, new KafkaMarkerMethodInterceptor(tmsProvider.get()));
  }

  /**
   * Static wrapper around the constructor.
   */
  public static Factory<KafkaMarkerMethodInterceptor> create(
      MembersInjector<KafkaMarkerMethodInterceptor> kafkaMarkerMethodInterceptorMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    return new KafkaMarkerMethodInterceptor_Factory(
        kafkaMarkerMethodInterceptorMembersInjector, tmsProvider);
  }
}

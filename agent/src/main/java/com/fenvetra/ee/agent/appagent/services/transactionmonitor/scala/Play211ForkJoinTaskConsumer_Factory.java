/*
 * Dagger factory for Play211ForkJoinTaskConsumer. Each get() resolves PlayConfiguration and
 * AsyncCorrelationADDRepository from their providers immediately. It wraps the
 * TransactionMonitoringService provider in DoubleCheck.lazy, so the service is resolved on first
 * use and cached inside the Lazy. It then constructs a fresh consumer and runs members injection
 * on it before returning it. The four inputs are supplied once, either through the constructor or
 * through create().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Play211ForkJoinTaskConsumer_Factory implements Factory<Play211ForkJoinTaskConsumer> {
  private final MembersInjector<Play211ForkJoinTaskConsumer> play211ForkJoinTaskConsumerMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<PlayConfiguration> playConfigurationProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public Play211ForkJoinTaskConsumer_Factory(
      MembersInjector<Play211ForkJoinTaskConsumer> play211ForkJoinTaskConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // The asserts catch null arguments only when assertions are enabled; otherwise a null provider
    // is kept and surfaces only when get() calls it.
    assert play211ForkJoinTaskConsumerMembersInjector != null;
    this.play211ForkJoinTaskConsumerMembersInjector =
        play211ForkJoinTaskConsumerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public Play211ForkJoinTaskConsumer get() {
    // Argument order must match the consumer constructor: lazy service, then configuration, then
    // repository. Whether consumers share one PlayConfiguration depends on what
    // playConfigurationProvider returns, because this factory caches nothing itself.
    return MembersInjectors.injectMembers(
        play211ForkJoinTaskConsumerMembersInjector,
        new Play211ForkJoinTaskConsumer(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            playConfigurationProvider.get(),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  public static Factory<Play211ForkJoinTaskConsumer> create(
      MembersInjector<Play211ForkJoinTaskConsumer> play211ForkJoinTaskConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<PlayConfiguration> playConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new Play211ForkJoinTaskConsumer_Factory(
        play211ForkJoinTaskConsumerMembersInjector,
        transactionMonitoringServiceProvider,
        playConfigurationProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}

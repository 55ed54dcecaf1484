/*
 * Builds ForkJoinTaskConsumer instances for Dagger. Each get() constructs a new consumer with a
 * lazily resolved TransactionMonitoringService and an eagerly fetched
 * AsyncCorrelationADDRepository, then runs members injection on it before returning it. The
 * providers are fixed at construction but are only read inside get(), so their targets are looked
 * up again on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ForkJoinTaskConsumer_Factory implements Factory<ForkJoinTaskConsumer> {
  private final MembersInjector<ForkJoinTaskConsumer> forkJoinTaskConsumerMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public ForkJoinTaskConsumer_Factory(
      MembersInjector<ForkJoinTaskConsumer> forkJoinTaskConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    // These null checks run only when the JVM has assertions enabled; without them a null provider
    // is stored as is and only fails once get() calls it.
    assert forkJoinTaskConsumerMembersInjector != null;
    this.forkJoinTaskConsumerMembersInjector = forkJoinTaskConsumerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public ForkJoinTaskConsumer get() {
    // DoubleCheck.lazy delays resolving the monitoring service until the consumer first calls
    // get() on the Lazy, then caches that instance. The repository provider, by contrast, is
    // invoked immediately, once per factory call.
    return MembersInjectors.injectMembers(
        forkJoinTaskConsumerMembersInjector,
        new ForkJoinTaskConsumer(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Static equivalent of the constructor that returns the factory typed as its Factory interface.
   */
  public static Factory<ForkJoinTaskConsumer> create(
      MembersInjector<ForkJoinTaskConsumer> forkJoinTaskConsumerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new ForkJoinTaskConsumer_Factory(
        forkJoinTaskConsumerMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}

/*
 * Dagger factory for Play211ForkJoinTaskProducer. get() takes a PlayConfiguration from its
 * provider and wraps the TransactionMonitoringService provider in DoubleCheck.lazy. It then
 * constructs a new producer with both and applies members injection before returning it. The three
 * inputs are fixed at construction, and create() is a static equivalent of the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Play211ForkJoinTaskProducer_Factory implements Factory<Play211ForkJoinTaskProducer> {
  private final MembersInjector<Play211ForkJoinTaskProducer> play211ForkJoinTaskProducerMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<PlayConfiguration> playConfigurationProvider;

  public Play211ForkJoinTaskProducer_Factory(
      MembersInjector<Play211ForkJoinTaskProducer> play211ForkJoinTaskProducerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<PlayConfiguration> playConfigurationProvider) {
    // These null checks are active only under -ea; without assertions enabled, nothing here
    // rejects a null.
    assert play211ForkJoinTaskProducerMembersInjector != null;
    this.play211ForkJoinTaskProducerMembersInjector =
        play211ForkJoinTaskProducerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert playConfigurationProvider != null;
    this.playConfigurationProvider = playConfigurationProvider;
  }

  @Override
  public Play211ForkJoinTaskProducer get() {
    // Makes a fresh producer on each call. The Lazy wrapper delays resolving the monitoring
    // service until the producer first calls get() on it, then caches that instance.
    return MembersInjectors.injectMembers(
        play211ForkJoinTaskProducerMembersInjector,
        new Play211ForkJoinTaskProducer(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            playConfigurationProvider.get()));
  }

  public static Factory<Play211ForkJoinTaskProducer> create(
      MembersInjector<Play211ForkJoinTaskProducer> play211ForkJoinTaskProducerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<PlayConfiguration> playConfigurationProvider) {
    return new Play211ForkJoinTaskProducer_Factory(
        play211ForkJoinTaskProducerMembersInjector,
        transactionMonitoringServiceProvider,
        playConfigurationProvider);
  }
}

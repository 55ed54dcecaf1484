/*
 * Dagger factory for ForkJoinTaskProducer. get() constructs a new producer around a
 * DoubleCheck-wrapped lazy TransactionMonitoringService and applies members injection before
 * returning it. create() is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ForkJoinTaskProducer_Factory implements Factory<ForkJoinTaskProducer> {
  private final MembersInjector<ForkJoinTaskProducer> forkJoinTaskProducerMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  public ForkJoinTaskProducer_Factory(
      MembersInjector<ForkJoinTaskProducer> forkJoinTaskProducerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    // These asserts reject nulls only when assertions are enabled with -ea; otherwise nulls are
    // stored unchecked.
    assert forkJoinTaskProducerMembersInjector != null;
    this.forkJoinTaskProducerMembersInjector = forkJoinTaskProducerMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
  }

  @Override
  public ForkJoinTaskProducer get() {
    // A new instance is made on every call. Any single-instance behaviour for the @Singleton class
    // has to come from whatever wraps this factory.
    return MembersInjectors.injectMembers(
        forkJoinTaskProducerMembersInjector,
        new ForkJoinTaskProducer(DoubleCheck.lazy(transactionMonitoringServiceProvider)));
  }

  public static Factory<ForkJoinTaskProducer> create(
      MembersInjector<ForkJoinTaskProducer> forkJoinTaskProducerMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider) {
    return new ForkJoinTaskProducer_Factory(
        forkJoinTaskProducerMembersInjector, transactionMonitoringServiceProvider);
  }
}

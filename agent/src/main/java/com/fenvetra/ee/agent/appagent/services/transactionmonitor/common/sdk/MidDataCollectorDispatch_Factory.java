/*
 * Builds MidDataCollectorDispatch instances for Dagger. get() takes a TransactionMonitoringService
 * and an IBCIEngineService from their providers and constructs the dispatcher with them. It then
 * applies the members injector before returning the object. This factory itself keeps no instance,
 * so each get() builds a new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MidDataCollectorDispatch_Factory
    implements Factory<MidDataCollectorDispatch> {
  private final MembersInjector<MidDataCollectorDispatch> midDataCollectorDispatchMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public MidDataCollectorDispatch_Factory(
      MembersInjector<MidDataCollectorDispatch> midDataCollectorDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    // The asserts take effect only with JVM assertions enabled; without them a null provider is
    // accepted and fails later in get().
    assert midDataCollectorDispatchMembersInjector != null;
    this.midDataCollectorDispatchMembersInjector = midDataCollectorDispatchMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public MidDataCollectorDispatch get() {
    // The constructor reads the transaction monitor and the rule engine right away, so both
    // providers must be able to supply them when get() is called.
    return MembersInjectors.injectMembers(
        midDataCollectorDispatchMembersInjector,
        new MidDataCollectorDispatch(tmsProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<MidDataCollectorDispatch> create(
      MembersInjector<MidDataCollectorDispatch> midDataCollectorDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    return new MidDataCollectorDispatch_Factory(
        midDataCollectorDispatchMembersInjector, tmsProvider, bciEngineProvider);
  }
}

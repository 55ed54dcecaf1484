/*
 * Builds DataCollectorDispatch for Dagger: get() takes a TransactionMonitoringService and an
 * IBCIEngineService from its providers, calls the constructor with them, and then runs the members
 * injector on the new object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DataCollectorDispatch_Factory implements Factory<DataCollectorDispatch> {
  private final MembersInjector<DataCollectorDispatch> dataCollectorDispatchMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IBCIEngineService> bciEngineProvider;

  public DataCollectorDispatch_Factory(
      MembersInjector<DataCollectorDispatch> dataCollectorDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    // These null checks are assert statements, so they run only when assertions are enabled;
    // otherwise a null argument surfaces later, in get().
    assert dataCollectorDispatchMembersInjector != null;
    this.dataCollectorDispatchMembersInjector = dataCollectorDispatchMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public DataCollectorDispatch get() {
    // The constructor runs first with the two provider values, then member injection is applied to
    // that object, and the result is returned.
    return MembersInjectors.injectMembers(
        dataCollectorDispatchMembersInjector,
        new DataCollectorDispatch(tmsProvider.get(), bciEngineProvider.get()));
  }

  /**
   * Static entry point that wraps the constructor and returns the instance typed as Factory.
   */
  public static Factory<DataCollectorDispatch> create(
      MembersInjector<DataCollectorDispatch> dataCollectorDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    return new DataCollectorDispatch_Factory(
        dataCollectorDispatchMembersInjector, tmsProvider, bciEngineProvider);
  }
}

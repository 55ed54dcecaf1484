/*
 * Builds EntryDispatch for Dagger: get() obtains the two services from its providers, constructs
 * the interceptor with them, and passes the new object through the members injector before
 * returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class EntryDispatch_Factory implements Factory<EntryDispatch> {
  private final MembersInjector<EntryDispatch> entryDispatchMembersInjector;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IBCIEngineService> bciEngineProvider;

  public EntryDispatch_Factory(
      MembersInjector<EntryDispatch> entryDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    // Null checks rely on assert, so they are skipped unless assertions are enabled.
    assert entryDispatchMembersInjector != null;
    this.entryDispatchMembersInjector = entryDispatchMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public EntryDispatch get() {
    // Constructor arguments are resolved from the providers at each call to get().
    return MembersInjectors.injectMembers(
        entryDispatchMembersInjector, new EntryDispatch(tmsProvider.get(), bciEngineProvider.get()));
  }

  /**
   * Convenience factory method equivalent to calling the constructor directly.
   */
  public static Factory<EntryDispatch> create(
      MembersInjector<EntryDispatch> entryDispatchMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    return new EntryDispatch_Factory(entryDispatchMembersInjector, tmsProvider, bciEngineProvider);
  }
}

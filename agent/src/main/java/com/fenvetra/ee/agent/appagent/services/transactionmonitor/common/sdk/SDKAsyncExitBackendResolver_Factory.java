/*
 * Builds SDKAsyncExitBackendResolver instances for Dagger. get() obtains the
 * TransactionMonitoringService from its provider, constructs the resolver with it, and then runs
 * the members injector on the result. Members are injected only after the constructor has set the
 * transaction monitor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SDKAsyncExitBackendResolver_Factory
    implements Factory<SDKAsyncExitBackendResolver> {
  private final MembersInjector<SDKAsyncExitBackendResolver>
      sDKAsyncExitBackendResolverMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;

  public SDKAsyncExitBackendResolver_Factory(
      MembersInjector<SDKAsyncExitBackendResolver> sDKAsyncExitBackendResolverMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    // These null checks apply only when the JVM runs with assertions enabled.
    assert sDKAsyncExitBackendResolverMembersInjector != null;
    this.sDKAsyncExitBackendResolverMembersInjector = sDKAsyncExitBackendResolverMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public SDKAsyncExitBackendResolver get() {
    return MembersInjectors.injectMembers(
        sDKAsyncExitBackendResolverMembersInjector,
        new SDKAsyncExitBackendResolver(tmsProvider.get()));
  }

  /**
   * Static entry point that wraps the two arguments in a new factory and does no other work.
   */
  public static Factory<SDKAsyncExitBackendResolver> create(
      MembersInjector<SDKAsyncExitBackendResolver> sDKAsyncExitBackendResolverMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider) {
    return new SDKAsyncExitBackendResolver_Factory(
        sDKAsyncExitBackendResolverMembersInjector, tmsProvider);
  }
}

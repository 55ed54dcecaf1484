/*
 * Supplies Datastax4ExitPointInterceptor instances for Dagger. get() obtains an
 * AsyncExitADDRegInfoRegistry and an AsyncExitADDRegistrar from their providers and passes them to
 * the interceptor constructor. It then runs the members injector on the new object before
 * returning it. create() is a static wrapper over the constructor. Because each get() builds a new
 * interceptor, that constructor's lookup of the Cassandra CQL delegate runs again on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Datastax4ExitPointInterceptor_Factory
    implements Factory<Datastax4ExitPointInterceptor> {
  private final MembersInjector<Datastax4ExitPointInterceptor>
      datastax4ExitPointInterceptorMembersInjector;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  public Datastax4ExitPointInterceptor_Factory(
      MembersInjector<Datastax4ExitPointInterceptor> datastax4ExitPointInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider) {
    // These null checks apply only when assertions are enabled. Without them, a null provider
    // surfaces only at the first get() call.
    assert datastax4ExitPointInterceptorMembersInjector != null;
    this.datastax4ExitPointInterceptorMembersInjector = datastax4ExitPointInterceptorMembersInjector;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
  }

  @Override
  public Datastax4ExitPointInterceptor get() {
    // Arguments are evaluated left to right, so the registry is fetched before the registrar. The
    // injector runs only after construction has finished.
    return MembersInjectors.injectMembers(
        datastax4ExitPointInterceptorMembersInjector,
        new Datastax4ExitPointInterceptor(
            asyncExitADDRegInfoRegistryProvider.get(), asyncExitADDRegistrarProvider.get()));
  }

  public static Factory<Datastax4ExitPointInterceptor> create(
      MembersInjector<Datastax4ExitPointInterceptor> datastax4ExitPointInterceptorMembersInjector,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider) {
    return new Datastax4ExitPointInterceptor_Factory(
        datastax4ExitPointInterceptorMembersInjector,
        asyncExitADDRegInfoRegistryProvider,
        asyncExitADDRegistrarProvider);
  }
}

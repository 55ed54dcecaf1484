/*
 * Builds AsyncExitStartDispatch instances for Dagger. Each get() pulls one value from each of
 * seven providers and passes them to the constructor in parameter order. It then runs the members
 * injector on the new object and returns the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.kernel.config.opentelemetry.OpenTelemetryModule;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AsyncExitStartDispatch_Factory implements Factory<AsyncExitStartDispatch> {
  /**
   * This runs only after construction, so any member injection on the dispatch happens after its
   * constructor has finished.
   */
  private final MembersInjector<AsyncExitStartDispatch> asyncExitStartDispatchMembersInjector;

  private final Provider<AFTEPConstructorArgs> constructorArgsProvider;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<SDKDispatchUtil> dispatchUtilProvider;

  private final Provider<SDKAsyncExitBackendResolver> backendResolverProvider;

  private final Provider<OpenTelemetryModule> openTelemetryModuleProvider;

  public AsyncExitStartDispatch_Factory(
      MembersInjector<AsyncExitStartDispatch> asyncExitStartDispatchMembersInjector,
      Provider<AFTEPConstructorArgs> constructorArgsProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SDKDispatchUtil> dispatchUtilProvider,
      Provider<SDKAsyncExitBackendResolver> backendResolverProvider,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider) {
    // These asserts reject null providers only when Java assertions are enabled; otherwise a null
    // is stored and only fails later, when get() calls it.
    assert asyncExitStartDispatchMembersInjector != null;
    this.asyncExitStartDispatchMembersInjector = asyncExitStartDispatchMembersInjector;
    assert constructorArgsProvider != null;
    this.constructorArgsProvider = constructorArgsProvider;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert dispatchUtilProvider != null;
    this.dispatchUtilProvider = dispatchUtilProvider;
    assert backendResolverProvider != null;
    this.backendResolverProvider = backendResolverProvider;
    assert openTelemetryModuleProvider != null;
    this.openTelemetryModuleProvider = openTelemetryModuleProvider;
  }

  /**
   * The factory keeps no instance, so each call constructs a new dispatch and calls get() on every
   * provider again.
   */
  @Override
  public AsyncExitStartDispatch get() {
    return MembersInjectors.injectMembers(
        asyncExitStartDispatchMembersInjector,
        new AsyncExitStartDispatch(
            constructorArgsProvider.get(),
            txCorrelatorProvider.get(),
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            dispatchUtilProvider.get(),
            backendResolverProvider.get(),
            openTelemetryModuleProvider.get()));
  }

  /**
   * A static entry point that does the same as the constructor and returns the result as the
   * Factory interface.
   */
  public static Factory<AsyncExitStartDispatch> create(
      MembersInjector<AsyncExitStartDispatch> asyncExitStartDispatchMembersInjector,
      Provider<AFTEPConstructorArgs> constructorArgsProvider,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<SDKDispatchUtil> dispatchUtilProvider,
      Provider<SDKAsyncExitBackendResolver> backendResolverProvider,
      Provider<OpenTelemetryModule> openTelemetryModuleProvider) {
    return new AsyncExitStartDispatch_Factory(
        asyncExitStartDispatchMembersInjector,
        constructorArgsProvider,
        txCorrelatorProvider,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        dispatchUtilProvider,
        backendResolverProvider,
        openTelemetryModuleProvider);
  }
}

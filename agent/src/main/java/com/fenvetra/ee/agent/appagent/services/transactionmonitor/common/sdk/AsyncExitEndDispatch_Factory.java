/*
 * Dagger factory for AsyncExitEndDispatch. It holds one provider for each constructor argument
 * plus a members injector. Each get() takes a value from every provider in constructor parameter
 * order, builds the dispatcher, then runs members injection on it before returning. The factory
 * itself does not cache the result. create() is a static entry point that does the same as the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class AsyncExitEndDispatch_Factory implements Factory<AsyncExitEndDispatch> {
  private final MembersInjector<AsyncExitEndDispatch> asyncExitEndDispatchMembersInjector;
  private final javax.inject.Provider<AFTEPConstructorArgs> argsProvider;
  private final javax.inject.Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final javax.inject.Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final javax.inject.Provider<SDKDispatchUtil> dispatchUtilProvider;
  private final javax.inject.Provider<SDKAsyncExitBackendResolver> backendResolverProvider;
  private final javax.inject.Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public AsyncExitEndDispatch_Factory(
      MembersInjector<AsyncExitEndDispatch> asyncExitEndDispatchMembersInjector,
      javax.inject.Provider<AFTEPConstructorArgs> argsProvider,
      javax.inject.Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      javax.inject.Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      javax.inject.Provider<SDKDispatchUtil> dispatchUtilProvider,
      javax.inject.Provider<SDKAsyncExitBackendResolver> backendResolverProvider,
      javax.inject.Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // The null checks are asserts, so they only fire when the JVM runs with assertions enabled;
    // otherwise a null provider is stored and get() fails with a NullPointerException when it
    // calls it.
    assert asyncExitEndDispatchMembersInjector != null;
    this.asyncExitEndDispatchMembersInjector = asyncExitEndDispatchMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert dispatchUtilProvider != null;
    this.dispatchUtilProvider = dispatchUtilProvider;
    assert backendResolverProvider != null;
    this.backendResolverProvider = backendResolverProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  /**
   * Provider order must match the AsyncExitEndDispatch constructor parameters: args, registrar,
   * registration info registry, dispatch util, backend resolver, scrubber. Members injection runs
   * after construction, so injected members are not yet set while the constructor runs.
   */
  @Override
  public AsyncExitEndDispatch get() {
    return MembersInjectors.injectMembers(
        asyncExitEndDispatchMembersInjector, new AsyncExitEndDispatch(
        argsProvider.get(), 
        exitADDRegistrarProvider.get(), 
        asyncExitADDRegInfoRegistryProvider.get(), 
        dispatchUtilProvider.get(), 
        backendResolverProvider.get(), 
        sensitiveDataScrubberProvider.get()));
  }

  /**
   * Takes the same arguments in the same order as the constructor and only forwards them to it.
   */
  public static Factory<AsyncExitEndDispatch> create(
      MembersInjector<AsyncExitEndDispatch> asyncExitEndDispatchMembersInjector,
      javax.inject.Provider<AFTEPConstructorArgs> argsProvider,
      javax.inject.Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,
      javax.inject.Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      javax.inject.Provider<SDKDispatchUtil> dispatchUtilProvider,
      javax.inject.Provider<SDKAsyncExitBackendResolver> backendResolverProvider,
      javax.inject.Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new AsyncExitEndDispatch_Factory(
        asyncExitEndDispatchMembersInjector, argsProvider, exitADDRegistrarProvider, asyncExitADDRegInfoRegistryProvider, dispatchUtilProvider, backendResolverProvider, sensitiveDataScrubberProvider);
  }
}

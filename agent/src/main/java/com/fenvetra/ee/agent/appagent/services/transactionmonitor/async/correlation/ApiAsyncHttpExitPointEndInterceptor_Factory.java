/*
 * Builds ApiAsyncHttpExitPointEndInterceptor instances for Dagger. It keeps one Provider for each
 * constructor argument, plus a MembersInjector. get() takes a value from each provider, calls the
 * constructor with them in its parameter order, and then runs member injection on the new object
 * before returning it. Each get() call constructs a new instance, and create() is a static
 * shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api.CustomExternalCallDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpHelper;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApiAsyncHttpExitPointEndInterceptor_Factory implements Factory<ApiAsyncHttpExitPointEndInterceptor> {
  /**
   * Applied after construction, so any injected fields or methods see an object whose constructor
   * has already run.
   */
  private final MembersInjector<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;

  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;

  private final Provider<CustomExternalCallDelegate> externalCallDelegateProvider;

  private final Provider<ApiHttpHelper> apiHttpHelperProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  /**
   * Takes the injector and the six providers in the same order as the interceptor's constructor
   * parameters.
   */
  public ApiAsyncHttpExitPointEndInterceptor_Factory(
      MembersInjector<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider, 
      Provider<ApiHttpHelper> apiHttpHelperProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These checks run only when assertions are enabled; without them a null provider is stored
    // silently and fails only when get() dereferences it.
    assert apiAsyncHttpExitPointEndInterceptorMembersInjector != null;
    this.apiAsyncHttpExitPointEndInterceptorMembersInjector = apiAsyncHttpExitPointEndInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
    this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert externalCallDelegateProvider != null;
    this.externalCallDelegateProvider = externalCallDelegateProvider;
    assert apiHttpHelperProvider != null;
    this.apiHttpHelperProvider = apiHttpHelperProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApiAsyncHttpExitPointEndInterceptor get() {  
    // Providers are read on every call, in the order args, registry, registrar, delegate, helper,
    // scrubber, which matches the constructor; member injection then runs on the finished object,
    // and that object is what get() returns.
    return MembersInjectors.injectMembers(apiAsyncHttpExitPointEndInterceptorMembersInjector, new ApiAsyncHttpExitPointEndInterceptor(argsProvider.get(), asyncExitADDRegInfoRegistryProvider.get(), exitADDRegistrarProvider.get(), externalCallDelegateProvider.get(), apiHttpHelperProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  /**
   * Does the same as the constructor, so the same non-null rules apply to every argument.
   */
  public static Factory<ApiAsyncHttpExitPointEndInterceptor> create(
      MembersInjector<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorMembersInjector, 
      Provider<AFTEPConstructorArgs> argsProvider, 
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider, 
      Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider, 
      Provider<CustomExternalCallDelegate> externalCallDelegateProvider, 
      Provider<ApiHttpHelper> apiHttpHelperProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new ApiAsyncHttpExitPointEndInterceptor_Factory(apiAsyncHttpExitPointEndInterceptorMembersInjector, argsProvider, asyncExitADDRegInfoRegistryProvider, exitADDRegistrarProvider, externalCallDelegateProvider, apiHttpHelperProvider, sensitiveDataScrubberProvider);
  }
}

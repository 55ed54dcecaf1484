/*
 * Implements a Dagger Factory for ApiCustomExitInterceptorsHolder. The constructor stores one
 * provider per holder dependency, and each get call asks every provider for a value and passes the
 * results to the holder's constructor. The static create method only forwards to the constructor.
 * The class keeps no built holder, so any sharing of a single instance must come from whatever
 * calls get. The order of providers in the constructor, in create and in get must match the
 * holder's parameter order, because values are passed by position.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncTaskExecutionInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.DelegateAsyncTaskAnnouncementInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.SDKAsyncExitPointStartInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessConsumerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.activity.AsyncSdkExitInProcessProducerInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomAsyncExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.custom.api.CustomExternalCallExitInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiCustomExitInterceptorsHolder_Factory implements Factory<ApiCustomExitInterceptorsHolder> {
  /**
   * The providers are stored, not resolved. Nothing is fetched from them until get runs, so
   * building this factory creates no interceptors.
   */
  private final Provider<CustomExternalCallExitInterceptor> externalCallInterceptorProvider;
  private final Provider<SDKAsyncExitPointStartInterceptor> sdkAsyncExitPointStartInterceptorProvider;
  private final Provider<CustomAsyncExternalCallExitInterceptor> asyncExitCallInterceptorProvider;
  private final Provider<SDKAsyncExitPointEndInterceptor> sdkAsyncExitPointEndInterceptorProvider;
  private final Provider<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorProvider;
  private final Provider<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorProvider;
  private final Provider<DelegateAsyncTaskAnnouncementInterceptor> asyncTaskAnnouncementInterceptorProvider;
  /**
   * Adding a dependency to the holder means adding a provider field here, a constructor and create
   * parameter, and a get argument, all at the same position.
   */
  private final Provider<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorProvider;

  /**
   * The parameters mirror the holder constructor one to one, each wrapped in a Provider.
   */
  public ApiCustomExitInterceptorsHolder_Factory(
      Provider<CustomExternalCallExitInterceptor> externalCallInterceptorProvider,
      Provider<SDKAsyncExitPointStartInterceptor> sdkAsyncExitPointStartInterceptorProvider,
      Provider<CustomAsyncExternalCallExitInterceptor> asyncExitCallInterceptorProvider,
      Provider<SDKAsyncExitPointEndInterceptor> sdkAsyncExitPointEndInterceptorProvider,
      Provider<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorProvider,
      Provider<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorProvider,
      Provider<DelegateAsyncTaskAnnouncementInterceptor> asyncTaskAnnouncementInterceptorProvider,
      Provider<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorProvider) {  
    // Each assert guards one provider before it is stored. With assertions disabled, a null
    // provider is accepted here and fails only when get dereferences it.
    assert externalCallInterceptorProvider != null;
    this.externalCallInterceptorProvider = externalCallInterceptorProvider;
    assert sdkAsyncExitPointStartInterceptorProvider != null;
    this.sdkAsyncExitPointStartInterceptorProvider = sdkAsyncExitPointStartInterceptorProvider;
    assert asyncExitCallInterceptorProvider != null;
    this.asyncExitCallInterceptorProvider = asyncExitCallInterceptorProvider;
    assert sdkAsyncExitPointEndInterceptorProvider != null;
    this.sdkAsyncExitPointEndInterceptorProvider = sdkAsyncExitPointEndInterceptorProvider;
    assert asyncSdkExitInProcessProducerInterceptorProvider != null;
    this.asyncSdkExitInProcessProducerInterceptorProvider = asyncSdkExitInProcessProducerInterceptorProvider;
    assert asyncSdkExitInProcessConsumerInterceptorProvider != null;
    this.asyncSdkExitInProcessConsumerInterceptorProvider = asyncSdkExitInProcessConsumerInterceptorProvider;
    assert asyncTaskAnnouncementInterceptorProvider != null;
    this.asyncTaskAnnouncementInterceptorProvider = asyncTaskAnnouncementInterceptorProvider;
    assert asyncTaskExecutionInterceptorProvider != null;
    // After this line all eight providers are set. They never change, so get can be called any
    // number of times.
    this.asyncTaskExecutionInterceptorProvider = asyncTaskExecutionInterceptorProvider;
  }

  /**
   * Each call builds a new holder and calls every provider once. For example, two calls to get
   * yield two holders and sixteen provider calls, and whether the interceptors are shared depends
   * on those providers.
   */
  @Override
  public ApiCustomExitInterceptorsHolder get() {    
    // Java evaluates the arguments left to right, so the providers are called in parameter order,
    // from the external call interceptor first to the async task execution interceptor last. That
    // order matters only if providers have side effects or depend on each other.
    return new ApiCustomExitInterceptorsHolder(externalCallInterceptorProvider.get(), sdkAsyncExitPointStartInterceptorProvider.get(), asyncExitCallInterceptorProvider.get(), sdkAsyncExitPointEndInterceptorProvider.get(), asyncSdkExitInProcessProducerInterceptorProvider.get(), asyncSdkExitInProcessConsumerInterceptorProvider.get(), asyncTaskAnnouncementInterceptorProvider.get(), asyncTaskExecutionInterceptorProvider.get());
  }

  /**
   * This static entry point takes the same eight providers in the same order. It adds no checks of
   * its own beyond those in the constructor.
   */
  public static Factory<ApiCustomExitInterceptorsHolder> create(
      Provider<CustomExternalCallExitInterceptor> externalCallInterceptorProvider,
      Provider<SDKAsyncExitPointStartInterceptor> sdkAsyncExitPointStartInterceptorProvider,
      Provider<CustomAsyncExternalCallExitInterceptor> asyncExitCallInterceptorProvider,
      Provider<SDKAsyncExitPointEndInterceptor> sdkAsyncExitPointEndInterceptorProvider,
      Provider<AsyncSdkExitInProcessProducerInterceptor> asyncSdkExitInProcessProducerInterceptorProvider,
      Provider<AsyncSdkExitInProcessConsumerInterceptor> asyncSdkExitInProcessConsumerInterceptorProvider,
      Provider<DelegateAsyncTaskAnnouncementInterceptor> asyncTaskAnnouncementInterceptorProvider,
      Provider<AsyncTaskExecutionInterceptor> asyncTaskExecutionInterceptorProvider) {    
    // The return type is the Factory interface, so callers depend only on get and not on this
    // concrete class.
    return new ApiCustomExitInterceptorsHolder_Factory(externalCallInterceptorProvider, sdkAsyncExitPointStartInterceptorProvider, asyncExitCallInterceptorProvider, sdkAsyncExitPointEndInterceptorProvider, asyncSdkExitInProcessProducerInterceptorProvider, asyncSdkExitInProcessConsumerInterceptorProvider, asyncTaskAnnouncementInterceptorProvider, asyncTaskExecutionInterceptorProvider);
  }
}

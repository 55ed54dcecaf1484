/*
 * Implements a Dagger Factory for ApiHttpExitInterceptorsHolder. It stores three providers and
 * resolves them only when get runs. Each get call builds a new holder, and this class keeps no
 * built instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.ApiAsyncHttpExitPointEndInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiAsyncHttpExternalCallExitInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api.ApiHttpExternalCallExitInterceptor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiHttpExitInterceptorsHolder_Factory implements Factory<ApiHttpExitInterceptorsHolder> {
  private final Provider<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallInterceptorProvider;
  private final Provider<ApiAsyncHttpExternalCallExitInterceptor> apiAsyncHttpExitCallInterceptorProvider;
  private final Provider<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorProvider;

  public ApiHttpExitInterceptorsHolder_Factory(Provider<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallInterceptorProvider,
      Provider<ApiAsyncHttpExternalCallExitInterceptor> apiAsyncHttpExitCallInterceptorProvider,
      Provider<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorProvider) {  
    // These null checks run only with assertions enabled. Otherwise a null provider surfaces as an
    // exception inside get.
    assert apiHttpExternalCallInterceptorProvider != null;
    this.apiHttpExternalCallInterceptorProvider = apiHttpExternalCallInterceptorProvider;
    assert apiAsyncHttpExitCallInterceptorProvider != null;
    this.apiAsyncHttpExitCallInterceptorProvider = apiAsyncHttpExitCallInterceptorProvider;
    assert apiAsyncHttpExitPointEndInterceptorProvider != null;
    this.apiAsyncHttpExitPointEndInterceptorProvider = apiAsyncHttpExitPointEndInterceptorProvider;
  }

  /**
   * Two calls to get give two separate holders. Whether those holders share interceptor instances
   * depends entirely on what the providers return.
   */
  @Override
  public ApiHttpExitInterceptorsHolder get() {    
    // The arguments are evaluated left to right and passed by position, so they must stay in the
    // holder constructor's parameter order.
    return new ApiHttpExitInterceptorsHolder(apiHttpExternalCallInterceptorProvider.get(), apiAsyncHttpExitCallInterceptorProvider.get(), apiAsyncHttpExitPointEndInterceptorProvider.get());
  }

  public static Factory<ApiHttpExitInterceptorsHolder> create(Provider<ApiHttpExternalCallExitInterceptor> apiHttpExternalCallInterceptorProvider,
      Provider<ApiAsyncHttpExternalCallExitInterceptor> apiAsyncHttpExitCallInterceptorProvider,
      Provider<ApiAsyncHttpExitPointEndInterceptor> apiAsyncHttpExitPointEndInterceptorProvider) {    
    // The static create method only forwards to the constructor, with the same three providers in
    // the same order.
    return new ApiHttpExitInterceptorsHolder_Factory(apiHttpExternalCallInterceptorProvider, apiAsyncHttpExitCallInterceptorProvider, apiAsyncHttpExitPointEndInterceptorProvider);
  }
}

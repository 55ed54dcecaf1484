/*
 * Factory that builds a new ApiHttpHelper on every get() call. It asks the provider for the
 * reflector at that moment, not when the factory is created. create() is a static shorthand for
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.http.api;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ApiHttpNamingContextReflector;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiHttpHelper_Factory implements Factory<ApiHttpHelper> {
    private final Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider;

    public ApiHttpHelper_Factory(
        Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider) {  
      // This check only runs with assertions enabled. Otherwise a null provider surfaces as a
      // failure inside get().
      assert apiHttpNamingContextReflectorProvider != null;
      this.apiHttpNamingContextReflectorProvider = apiHttpNamingContextReflectorProvider;
    }

    @Override
    public ApiHttpHelper get() {  
      return new ApiHttpHelper(apiHttpNamingContextReflectorProvider.get());
    }

    public static Factory<ApiHttpHelper> create(
        Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider) {  
      return new ApiHttpHelper_Factory(apiHttpNamingContextReflectorProvider);
    }
}

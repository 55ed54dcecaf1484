/*
 * Dagger factory that builds an ApiHttpResponseReflector with its no-argument constructor and runs
 * the supplied members injector on it before returning it. create is the static entry point, and
 * each get call yields a new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class ApiHttpResponseReflector_Factory implements Factory<ApiHttpResponseReflector> {
  private final MembersInjector<ApiHttpResponseReflector> apiHttpResponseReflectorMembersInjector;
  
  public ApiHttpResponseReflector_Factory(MembersInjector<ApiHttpResponseReflector> apiHttpResponseReflectorMembersInjector) {
    // The null check runs only when assertions are enabled; otherwise a null injector is stored as
    // is.
    assert apiHttpResponseReflectorMembersInjector != null;
    this.apiHttpResponseReflectorMembersInjector = apiHttpResponseReflectorMembersInjector;
  }
  
  @Override
  public ApiHttpResponseReflector get() {
    // injectMembers applies the injector to the fresh object and returns that same object.
    return MembersInjectors.injectMembers(apiHttpResponseReflectorMembersInjector, new ApiHttpResponseReflector());
  }
  
  public static Factory<ApiHttpResponseReflector> create(MembersInjector<ApiHttpResponseReflector> apiHttpResponseReflectorMembersInjector) {
    return new ApiHttpResponseReflector_Factory(apiHttpResponseReflectorMembersInjector);
  }
}

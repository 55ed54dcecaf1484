/*
 * Dagger factory that builds ApiHttpEntryNaming from three providers and then runs the members
 * injector on the new instance. create stores the four collaborators. Each get asks every provider
 * for a value, constructs the object and returns what injectMembers yields.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApiHttpEntryNaming_Factory implements Factory<ApiHttpEntryNaming> {
  private final MembersInjector<ApiHttpEntryNaming> apiHttpEntryNamingMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider;
  private final Provider<ApiHttpResponseReflector> apiHttpResponseReflectorProvider;

  public ApiHttpEntryNaming_Factory(
      MembersInjector<ApiHttpEntryNaming> apiHttpEntryNamingMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider,
      Provider<ApiHttpResponseReflector> apiHttpResponseReflectorProvider) {  
    // These null checks run only when Java assertions are enabled; otherwise a null shows up later
    // in get.
    assert apiHttpEntryNamingMembersInjector != null;
    this.apiHttpEntryNamingMembersInjector = apiHttpEntryNamingMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert apiHttpNamingContextReflectorProvider != null;
    this.apiHttpNamingContextReflectorProvider = apiHttpNamingContextReflectorProvider;
    assert apiHttpResponseReflectorProvider != null;
    this.apiHttpResponseReflectorProvider = apiHttpResponseReflectorProvider;
  }

  @Override 
  public ApiHttpEntryNaming get() {  
    // The constructor runs before member injection, so the servlet matcher already exists. The
    // providers' own scoping decides whether the arguments are shared instances.
    return MembersInjectors.injectMembers(apiHttpEntryNamingMembersInjector, new ApiHttpEntryNaming(tmsProvider.get(), apiHttpNamingContextReflectorProvider.get(), apiHttpResponseReflectorProvider.get()));
  }

  public static Factory<ApiHttpEntryNaming> create(
      MembersInjector<ApiHttpEntryNaming> apiHttpEntryNamingMembersInjector,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<ApiHttpNamingContextReflector> apiHttpNamingContextReflectorProvider,
      Provider<ApiHttpResponseReflector> apiHttpResponseReflectorProvider) {  
    // Wraps the four arguments in a new factory.
    return new ApiHttpEntryNaming_Factory(apiHttpEntryNamingMembersInjector, tmsProvider, apiHttpNamingContextReflectorProvider, apiHttpResponseReflectorProvider);
  }

}

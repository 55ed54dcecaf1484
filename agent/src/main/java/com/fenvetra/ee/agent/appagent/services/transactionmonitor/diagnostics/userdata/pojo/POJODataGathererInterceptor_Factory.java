/*
 * Dagger factory for POJODataGathererInterceptor. Each get call obtains an
 * AnalyticsPojoDataGatherer from its provider and constructs the interceptor with it. It then
 * applies the members injector before returning the interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.diagnostics.userdata.pojo;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class POJODataGathererInterceptor_Factory
    implements Factory<POJODataGathererInterceptor> {
  private final MembersInjector<POJODataGathererInterceptor>
      pOJODataGathererInterceptorMembersInjector;

  private final Provider<AnalyticsPojoDataGatherer> dataGathererProvider;

  public POJODataGathererInterceptor_Factory(
      MembersInjector<POJODataGathererInterceptor> pOJODataGathererInterceptorMembersInjector,
      Provider<AnalyticsPojoDataGatherer> dataGathererProvider) {
    // These are assertions only; with assertions disabled, a null argument is stored and fails
    // later, on first use in get.
    assert pOJODataGathererInterceptorMembersInjector != null;
    this.pOJODataGathererInterceptorMembersInjector = pOJODataGathererInterceptorMembersInjector;
    assert dataGathererProvider != null;
    this.dataGathererProvider = dataGathererProvider;
  }

  @Override
  public POJODataGathererInterceptor get() {
    // The constructor runs first, so injected members are set on an interceptor whose gatherer is
    // already assigned.
    return MembersInjectors.injectMembers(
        pOJODataGathererInterceptorMembersInjector,
        new POJODataGathererInterceptor(dataGathererProvider.get()));
  }

  public static Factory<POJODataGathererInterceptor> create(
      MembersInjector<POJODataGathererInterceptor> pOJODataGathererInterceptorMembersInjector,
      Provider<AnalyticsPojoDataGatherer> dataGathererProvider) {
    return new POJODataGathererInterceptor_Factory(
        pOJODataGathererInterceptorMembersInjector, dataGathererProvider);
  }
}

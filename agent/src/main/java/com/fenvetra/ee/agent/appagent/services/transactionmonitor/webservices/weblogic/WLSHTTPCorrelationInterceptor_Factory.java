/*
 * Dagger factory for WLSHTTPCorrelationInterceptor. The static create method wraps a members
 * injector and two providers. Each get call builds a new interceptor from the providers' current
 * values and passes it through the members injector before returning it. The constructor's
 * non-null checks are asserts, so they run only when assertions are enabled; otherwise a null
 * dependency is stored and fails later, when get uses it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.weblogic;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WLSHTTPCorrelationInterceptor_Factory implements Factory<WLSHTTPCorrelationInterceptor> {
  private final MembersInjector<WLSHTTPCorrelationInterceptor> wLSHTTPCorrelationInterceptorMembersInjector;
  private final Provider<WeblogicIntrospector> weblogicIntrospectorProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public WLSHTTPCorrelationInterceptor_Factory(
      MembersInjector<WLSHTTPCorrelationInterceptor> wLSHTTPCorrelationInterceptorMembersInjector, 
      Provider<WeblogicIntrospector> weblogicIntrospectorProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    assert wLSHTTPCorrelationInterceptorMembersInjector != null;
    this.wLSHTTPCorrelationInterceptorMembersInjector = wLSHTTPCorrelationInterceptorMembersInjector;
    assert weblogicIntrospectorProvider != null;
    this.weblogicIntrospectorProvider = weblogicIntrospectorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public WLSHTTPCorrelationInterceptor get() {
    // Dependencies are fetched from the providers on every call, so each get returns a new
    // instance; nothing in this factory keeps one interceptor as a singleton.
    return MembersInjectors.injectMembers(
        wLSHTTPCorrelationInterceptorMembersInjector, 
        new WLSHTTPCorrelationInterceptor(
            weblogicIntrospectorProvider.get(), 
            sensitiveDataScrubberProvider.get()));
  }

  public static Factory<WLSHTTPCorrelationInterceptor> create(
      MembersInjector<WLSHTTPCorrelationInterceptor> wLSHTTPCorrelationInterceptorMembersInjector, 
      Provider<WeblogicIntrospector> weblogicIntrospectorProvider, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {    
    return new WLSHTTPCorrelationInterceptor_Factory(wLSHTTPCorrelationInterceptorMembersInjector, weblogicIntrospectorProvider, sensitiveDataScrubberProvider);
  }
}

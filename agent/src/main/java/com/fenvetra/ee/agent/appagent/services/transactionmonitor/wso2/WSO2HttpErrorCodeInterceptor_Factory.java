/*
 * Builds WSO2HttpErrorCodeInterceptor objects for Dagger. get() takes one value each from the
 * URI-extractor and error-code-reporter providers and passes them to the interceptor's
 * constructor. It then runs the stored members injector on the new object and returns it. The
 * @Singleton annotation on the interceptor is not enforced here: each get() constructs a new
 * instance, so single-instance behaviour has to come from how this factory is wrapped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2HttpErrorCodeInterceptor_Factory implements Factory<WSO2HttpErrorCodeInterceptor> {
  private final MembersInjector<WSO2HttpErrorCodeInterceptor> 
      wSO2HttpErrorCodeInterceptorMembersInjector;
  private final Provider<WSO2HttpURIExtractor> uriExtractorProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public WSO2HttpErrorCodeInterceptor_Factory(
      MembersInjector<WSO2HttpErrorCodeInterceptor> 
          wSO2HttpErrorCodeInterceptorMembersInjector, 
      Provider<WSO2HttpURIExtractor> uriExtractorProvider, 
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  
    // Java asserts, checked only when assertions are enabled; without -ea a null is stored and
    // fails later in get().
    assert wSO2HttpErrorCodeInterceptorMembersInjector != null;
    this.wSO2HttpErrorCodeInterceptorMembersInjector = wSO2HttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public WSO2HttpErrorCodeInterceptor get() {
    // The providers are evaluated in constructor order, the URI extractor before the reporter, and
    // members are injected after construction.
    return MembersInjectors.injectMembers(
        wSO2HttpErrorCodeInterceptorMembersInjector, new WSO2HttpErrorCodeInterceptor(
            uriExtractorProvider.get(), 
            httpErrorCodeReporterProvider.get()));
  }

  /**
   * Same arguments as the constructor; the result is typed as Factory so callers depend only on
   * get().
   */
  public static Factory<WSO2HttpErrorCodeInterceptor> create(
      MembersInjector<WSO2HttpErrorCodeInterceptor> 
          wSO2HttpErrorCodeInterceptorMembersInjector, 
      Provider<WSO2HttpURIExtractor> uriExtractorProvider, 
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  
    return new WSO2HttpErrorCodeInterceptor_Factory(
        wSO2HttpErrorCodeInterceptorMembersInjector, 
        uriExtractorProvider, 
        httpErrorCodeReporterProvider);
  }
}

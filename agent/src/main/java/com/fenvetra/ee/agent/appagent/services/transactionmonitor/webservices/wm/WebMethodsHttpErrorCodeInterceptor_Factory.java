/*
 * Dagger factory that builds WebMethodsHttpErrorCodeInterceptor instances. Its three providers
 * supply the constructor arguments: URI extractor, error-code reporter and WebMethodsUtils. The
 * members injector then runs on the new object before it is returned. The constructor asserts that
 * none of its four arguments is null, so a missing binding fails early when assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsHttpErrorCodeInterceptor_Factory implements Factory<WebMethodsHttpErrorCodeInterceptor> {
  private final MembersInjector<WebMethodsHttpErrorCodeInterceptor> webMethodsHttpErrorCodeInterceptorMembersInjector;
  private final Provider<WebMethodsHttpURIExtractor> uriExtractorProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;
  private final Provider<WebMethodsUtils> reflectorUtilsProvider;

  public WebMethodsHttpErrorCodeInterceptor_Factory(
      MembersInjector<WebMethodsHttpErrorCodeInterceptor> webMethodsHttpErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    assert webMethodsHttpErrorCodeInterceptorMembersInjector != null;
    this.webMethodsHttpErrorCodeInterceptorMembersInjector = webMethodsHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert reflectorUtilsProvider != null;
    this.reflectorUtilsProvider = reflectorUtilsProvider;
  }

  @Override
  public WebMethodsHttpErrorCodeInterceptor get() {
    // Each call pulls a fresh value from every provider and constructs a new interceptor. Member
    // injection runs only after construction, so fields it sets are not yet available inside the
    // constructor. Any singleton scoping is applied outside this factory.
    return MembersInjectors.injectMembers(
        webMethodsHttpErrorCodeInterceptorMembersInjector,
        new WebMethodsHttpErrorCodeInterceptor(
            uriExtractorProvider.get(), httpErrorCodeReporterProvider.get(), reflectorUtilsProvider.get()));
  }

  /**
   * Static entry point that only wraps the four arguments in a new factory, with the same non-null
   * assertions.
   */
  public static Factory<WebMethodsHttpErrorCodeInterceptor> create(
      MembersInjector<WebMethodsHttpErrorCodeInterceptor> webMethodsHttpErrorCodeInterceptorMembersInjector,
      Provider<WebMethodsHttpURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<WebMethodsUtils> reflectorUtilsProvider) {
    return new WebMethodsHttpErrorCodeInterceptor_Factory(
        webMethodsHttpErrorCodeInterceptorMembersInjector, uriExtractorProvider, httpErrorCodeReporterProvider, reflectorUtilsProvider);
  }
}

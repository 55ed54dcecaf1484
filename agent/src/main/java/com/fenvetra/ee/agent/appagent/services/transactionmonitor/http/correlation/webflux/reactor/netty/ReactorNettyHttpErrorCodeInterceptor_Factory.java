/*
 * Dagger factory for ReactorNettyHttpErrorCodeInterceptor, built the same way as the 404 variant:
 * providers for the URI extractor and the error-code reporter, plus a members injector, are held
 * in final fields. get asks each provider for a value, constructs a new interceptor with them, and
 * returns it after member injection. create simply calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ReactorNettyHttpErrorCodeInterceptor_Factory implements Factory<ReactorNettyHttpErrorCodeInterceptor> {
  private final MembersInjector<ReactorNettyHttpErrorCodeInterceptor> reactorNettyHttpErrorCodeInterceptorMembersInjector;

  private final Provider<ReactorNettyURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public ReactorNettyHttpErrorCodeInterceptor_Factory(
      MembersInjector<ReactorNettyHttpErrorCodeInterceptor>
          reactorNettyHttpErrorCodeInterceptorMembersInjector,
      Provider<ReactorNettyURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These null checks only run when assertions are enabled. Without them, a null argument is
    // accepted here and the problem shows up at the first get.
    assert reactorNettyHttpErrorCodeInterceptorMembersInjector != null;
    this.reactorNettyHttpErrorCodeInterceptorMembersInjector =
        reactorNettyHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public ReactorNettyHttpErrorCodeInterceptor get() {
    return MembersInjectors.injectMembers(
        reactorNettyHttpErrorCodeInterceptorMembersInjector,
        new ReactorNettyHttpErrorCodeInterceptor(
            uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  public static Factory<ReactorNettyHttpErrorCodeInterceptor> create(
      MembersInjector<ReactorNettyHttpErrorCodeInterceptor>
          reactorNettyHttpErrorCodeInterceptorMembersInjector,
      Provider<ReactorNettyURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new ReactorNettyHttpErrorCodeInterceptor_Factory(
        reactorNettyHttpErrorCodeInterceptorMembersInjector,
        uriExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}

/*
 * Builds UndertowHttpErrorCodeInterceptor instances for the injection framework. The factory keeps
 * a members injector and two providers. On each get it pulls a URI extractor and an error code
 * reporter from the providers, constructs the interceptor with them, and runs member injection on
 * the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class UndertowHttpErrorCodeInterceptor_Factory implements Factory<UndertowHttpErrorCodeInterceptor> {
    private final MembersInjector<UndertowHttpErrorCodeInterceptor> undertowHttpErrorCodeInterceptorMembersInjector;
    private final Provider<UndertowURIExtractor> uriExtractorProvider;
    private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

    public UndertowHttpErrorCodeInterceptor_Factory(
        MembersInjector<UndertowHttpErrorCodeInterceptor> undertowHttpErrorCodeInterceptorMembersInjector,
        Provider<UndertowURIExtractor> uriExtractorProvider,
        Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  
    // These asserts check only when the JVM runs with assertions enabled; otherwise a null
    // argument is stored and fails later, inside get.
    assert undertowHttpErrorCodeInterceptorMembersInjector != null;    this.undertowHttpErrorCodeInterceptorMembersInjector = undertowHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;

  }

  @Override
  public UndertowHttpErrorCodeInterceptor get() {
  // Every call builds a new interceptor and asks each provider again, extractor first and then
  // reporter; get itself caches nothing.
  return MembersInjectors.injectMembers(undertowHttpErrorCodeInterceptorMembersInjector, new UndertowHttpErrorCodeInterceptor(uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));  }

  /**
   * Static entry point equivalent to calling the constructor with the same three arguments.
   */
  public static Factory<UndertowHttpErrorCodeInterceptor> create(
    MembersInjector<UndertowHttpErrorCodeInterceptor> undertowHttpErrorCodeInterceptorMembersInjector,
    Provider<UndertowURIExtractor> uriExtractorProvider,
    Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  return new UndertowHttpErrorCodeInterceptor_Factory(undertowHttpErrorCodeInterceptorMembersInjector, uriExtractorProvider, httpErrorCodeReporterProvider);
  }
}

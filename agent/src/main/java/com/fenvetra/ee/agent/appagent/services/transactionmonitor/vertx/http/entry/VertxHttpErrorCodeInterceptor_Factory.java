/*
 * Builds VertxHttpErrorCodeInterceptor instances for Dagger from a members injector and providers
 * for the URI extractor and the error-code reporter. Each get() resolves both providers,
 * constructs a new interceptor and runs members injection on it before returning it, so no
 * instance is cached here. The static create method only forwards to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class VertxHttpErrorCodeInterceptor_Factory
    implements Factory<VertxHttpErrorCodeInterceptor> {
  /**
   * Applied in get() to every newly built interceptor for field or method injection.
   */
  private final MembersInjector<VertxHttpErrorCodeInterceptor>
      vertxHttpErrorCodeInterceptorMembersInjector;

  private final Provider<VertxHttpURIExtractor> vertxHttpURIExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public VertxHttpErrorCodeInterceptor_Factory(
      MembersInjector<VertxHttpErrorCodeInterceptor> vertxHttpErrorCodeInterceptorMembersInjector,
      Provider<VertxHttpURIExtractor> vertxHttpURIExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These null checks only run with JVM assertions enabled.
    assert vertxHttpErrorCodeInterceptorMembersInjector != null;
    this.vertxHttpErrorCodeInterceptorMembersInjector =
        vertxHttpErrorCodeInterceptorMembersInjector;
    assert vertxHttpURIExtractorProvider != null;
    this.vertxHttpURIExtractorProvider = vertxHttpURIExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public VertxHttpErrorCodeInterceptor get() {
    // The extractor is resolved before the reporter, matching the interceptor constructor's
    // parameter order.
    return MembersInjectors.injectMembers(
        vertxHttpErrorCodeInterceptorMembersInjector,
        new VertxHttpErrorCodeInterceptor(
            vertxHttpURIExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  /**
   * Forwards its three arguments unchanged to the constructor.
   */
  public static Factory<VertxHttpErrorCodeInterceptor> create(
      MembersInjector<VertxHttpErrorCodeInterceptor> vertxHttpErrorCodeInterceptorMembersInjector,
      Provider<VertxHttpURIExtractor> vertxHttpURIExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new VertxHttpErrorCodeInterceptor_Factory(
        vertxHttpErrorCodeInterceptorMembersInjector,
        vertxHttpURIExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}

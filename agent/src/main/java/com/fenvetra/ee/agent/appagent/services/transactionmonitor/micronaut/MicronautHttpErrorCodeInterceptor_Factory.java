/*
 * Builds MicronautHttpErrorCodeInterceptor instances for Dagger from three Providers matching its
 * constructor parameters, plus a MembersInjector. get() calls each provider, constructs a new
 * interceptor in constructor-parameter order and returns it after member injection. create() only
 * forwards to the constructor, whose asserts reject null arguments only when assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class MicronautHttpErrorCodeInterceptor_Factory implements Factory<MicronautHttpErrorCodeInterceptor> {
  private final MembersInjector<MicronautHttpErrorCodeInterceptor> micronautHttpErrorCodeInterceptorMembersInjector;

  /**
   * Provider fields mirror the constructor's parameter order: request reflector, URI extractor,
   * then error-code reporter.
   */
  private final Provider<MicronautHttpRequestReflector> requestReflectorProvider;

  private final Provider<MicronautHttpURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public MicronautHttpErrorCodeInterceptor_Factory(
      MembersInjector<MicronautHttpErrorCodeInterceptor>
          micronautHttpErrorCodeInterceptorMembersInjector,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // Without -ea these asserts are skipped, so a null provider surfaces only as a
    // NullPointerException on the first get() call.
    assert micronautHttpErrorCodeInterceptorMembersInjector != null;
    this.micronautHttpErrorCodeInterceptorMembersInjector =
        micronautHttpErrorCodeInterceptorMembersInjector;
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public MicronautHttpErrorCodeInterceptor get() {
    // Every call constructs a new object, so get() alone does not enforce the @Singleton scope
    // declared on the interceptor.
    return MembersInjectors.injectMembers(
        micronautHttpErrorCodeInterceptorMembersInjector,
        new MicronautHttpErrorCodeInterceptor(
            requestReflectorProvider.get(),
            uriExtractorProvider.get(),
            httpErrorCodeReporterProvider.get()));
  }

  /**
   * Static shorthand that passes its four arguments to the constructor in the same order.
   */
  public static Factory<MicronautHttpErrorCodeInterceptor> create(
      MembersInjector<MicronautHttpErrorCodeInterceptor>
          micronautHttpErrorCodeInterceptorMembersInjector,
      Provider<MicronautHttpRequestReflector> requestReflectorProvider,
      Provider<MicronautHttpURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new MicronautHttpErrorCodeInterceptor_Factory(
        micronautHttpErrorCodeInterceptorMembersInjector,
        requestReflectorProvider,
        uriExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}

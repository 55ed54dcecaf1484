/*
 * Dagger factory for ReactorNettyHttp404ErrorCodeInterceptor. It holds providers for the
 * interceptor's two constructor arguments and also a members injector. Each get call pulls values
 * from both providers, constructs the interceptor, and then passes it through member injection
 * before returning it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ReactorNettyHttp404ErrorCodeInterceptor_Factory implements Factory<ReactorNettyHttp404ErrorCodeInterceptor> {
  /**
   * This is applied after construction to fill any injected fields or methods, and it is handed
   * the already-built interceptor.
   */
  private final MembersInjector<ReactorNettyHttp404ErrorCodeInterceptor> reactorNettyHttp404ErrorCodeInterceptorMembersInjector;

  private final Provider<ReactorNettyURIExtractor> uriExtractorProvider;

  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public ReactorNettyHttp404ErrorCodeInterceptor_Factory(
      MembersInjector<ReactorNettyHttp404ErrorCodeInterceptor> reactorNettyHttp404ErrorCodeInterceptorMembersInjector,
      Provider<ReactorNettyURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    // These asserts only act when the JVM runs with assertions enabled. Otherwise a null provider
    // is stored here and only surfaces as a NullPointerException when get calls it.
    assert reactorNettyHttp404ErrorCodeInterceptorMembersInjector != null;
    this.reactorNettyHttp404ErrorCodeInterceptorMembersInjector =
        reactorNettyHttp404ErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public ReactorNettyHttp404ErrorCodeInterceptor get() {
    return MembersInjectors.injectMembers(
        reactorNettyHttp404ErrorCodeInterceptorMembersInjector,
        new ReactorNettyHttp404ErrorCodeInterceptor(
            uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  public static Factory<ReactorNettyHttp404ErrorCodeInterceptor> create(
      MembersInjector<ReactorNettyHttp404ErrorCodeInterceptor>
          reactorNettyHttp404ErrorCodeInterceptorMembersInjector,
      Provider<ReactorNettyURIExtractor> uriExtractorProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {
    return new ReactorNettyHttp404ErrorCodeInterceptor_Factory(
        reactorNettyHttp404ErrorCodeInterceptorMembersInjector,
        uriExtractorProvider,
        httpErrorCodeReporterProvider);
  }
}

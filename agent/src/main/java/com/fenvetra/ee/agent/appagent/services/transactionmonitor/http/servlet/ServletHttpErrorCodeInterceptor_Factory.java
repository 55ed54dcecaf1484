/*
 * Builds ServletHttpErrorCodeInterceptor instances for Dagger: each get() fetches a URI extractor
 * and an HTTP error-code reporter from their providers, constructs the interceptor with them, and
 * then applies the members injector.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ServletHttpErrorCodeInterceptor_Factory implements Factory<ServletHttpErrorCodeInterceptor> {
  private final MembersInjector<ServletHttpErrorCodeInterceptor> servletHttpErrorCodeInterceptorMembersInjector;
  private final Provider<ServletURIExtractor> uriExtractorProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;

  public ServletHttpErrorCodeInterceptor_Factory(MembersInjector<ServletHttpErrorCodeInterceptor> servletHttpErrorCodeInterceptorMembersInjector, Provider<ServletURIExtractor> uriExtractorProvider, Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  
    // Checked only when assertions are enabled; otherwise a null input is stored and fails on the
    // first get().
    assert servletHttpErrorCodeInterceptorMembersInjector != null;
    this.servletHttpErrorCodeInterceptorMembersInjector = servletHttpErrorCodeInterceptorMembersInjector;
    assert uriExtractorProvider != null;
    this.uriExtractorProvider = uriExtractorProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
  }

  @Override
  public ServletHttpErrorCodeInterceptor get() {
    // Both providers are called on every get(), so whether the same extractor and reporter
    // instances recur depends on those providers. Injected members are set only after the
    // constructor returns.
    return MembersInjectors.injectMembers(servletHttpErrorCodeInterceptorMembersInjector, new ServletHttpErrorCodeInterceptor(uriExtractorProvider.get(), httpErrorCodeReporterProvider.get()));
  }

  public static Factory<ServletHttpErrorCodeInterceptor> create(MembersInjector<ServletHttpErrorCodeInterceptor> servletHttpErrorCodeInterceptorMembersInjector, Provider<ServletURIExtractor> uriExtractorProvider, Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider) {  
    // Equivalent to calling the constructor with the same three inputs.
    return new ServletHttpErrorCodeInterceptor_Factory(servletHttpErrorCodeInterceptorMembersInjector, uriExtractorProvider, httpErrorCodeReporterProvider);
  }
}

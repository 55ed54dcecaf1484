/*
 * Dagger factory for HTTPClientGetInterceptor. Each get call takes a scrubber from the provider,
 * constructs a new interceptor with it, and runs the members injector on the result before
 * returning it. create wraps the constructor for static use.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class HTTPClientGetInterceptor_Factory implements Factory<HTTPClientGetInterceptor> {
  private final MembersInjector<HTTPClientGetInterceptor> hTTPClientGetInterceptorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public HTTPClientGetInterceptor_Factory(
      MembersInjector<HTTPClientGetInterceptor> hTTPClientGetInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Checked only when assertions are enabled; with them off, a null argument is stored as is.
    assert hTTPClientGetInterceptorMembersInjector != null;
    this.hTTPClientGetInterceptorMembersInjector = hTTPClientGetInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public HTTPClientGetInterceptor get() {  
    return MembersInjectors.injectMembers(
        hTTPClientGetInterceptorMembersInjector,
        new HTTPClientGetInterceptor(sensitiveDataScrubberProvider.get()));
  }

  /**
   * Returns a new factory on each call, built from the same arguments as the constructor.
   */
  public static Factory<HTTPClientGetInterceptor> create(
      MembersInjector<HTTPClientGetInterceptor> hTTPClientGetInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new HTTPClientGetInterceptor_Factory(hTTPClientGetInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

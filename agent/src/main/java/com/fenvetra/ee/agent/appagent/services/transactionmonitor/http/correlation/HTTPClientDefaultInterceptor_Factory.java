/*
 * Dagger factory for HTTPClientDefaultInterceptor. Each get call takes a scrubber from the
 * provider, constructs a new interceptor with it, and runs the members injector on that object
 * before returning it. create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class HTTPClientDefaultInterceptor_Factory implements Factory<HTTPClientDefaultInterceptor> {
  private final MembersInjector<HTTPClientDefaultInterceptor> hTTPClientDefaultInterceptorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public HTTPClientDefaultInterceptor_Factory(
      MembersInjector<HTTPClientDefaultInterceptor> hTTPClientDefaultInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // These asserts run only when the JVM has assertions enabled; with them off, a null argument
    // is stored as is.
    assert hTTPClientDefaultInterceptorMembersInjector != null;
    this.hTTPClientDefaultInterceptorMembersInjector = hTTPClientDefaultInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  /**
   * A new interceptor is built on every call, and the factory keeps no instance of its own.
   */
  @Override
  public HTTPClientDefaultInterceptor get() {  
    return MembersInjectors.injectMembers(
        hTTPClientDefaultInterceptorMembersInjector,
        new HTTPClientDefaultInterceptor(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<HTTPClientDefaultInterceptor> create(
      MembersInjector<HTTPClientDefaultInterceptor> hTTPClientDefaultInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new HTTPClientDefaultInterceptor_Factory(hTTPClientDefaultInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

/*
 * Dagger factory that builds a new WebMethodsHTTPClientInterceptor on each get() call, passing the
 * scrubber from its provider to the constructor and then running the members injector on the new
 * object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsHTTPClientInterceptor_Factory implements Factory<WebMethodsHTTPClientInterceptor> {
  private final MembersInjector<WebMethodsHTTPClientInterceptor>
      webMethodsHTTPClientInterceptorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public WebMethodsHTTPClientInterceptor_Factory(
      MembersInjector<WebMethodsHTTPClientInterceptor>
          webMethodsHTTPClientInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null argument is
    // stored as given.
    assert webMethodsHTTPClientInterceptorMembersInjector != null;
    this.webMethodsHTTPClientInterceptorMembersInjector =
        webMethodsHTTPClientInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public WebMethodsHTTPClientInterceptor get() {
    // The constructor runs first, then the members injector; injectMembers returns the same
    // instance it was given.
    return MembersInjectors.injectMembers(
        webMethodsHTTPClientInterceptorMembersInjector,
        new WebMethodsHTTPClientInterceptor(sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static entry point that just wraps both arguments in a new factory.
   */
  public static Factory<WebMethodsHTTPClientInterceptor> create(
      MembersInjector<WebMethodsHTTPClientInterceptor>
          webMethodsHTTPClientInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new WebMethodsHTTPClientInterceptor_Factory(
        webMethodsHTTPClientInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

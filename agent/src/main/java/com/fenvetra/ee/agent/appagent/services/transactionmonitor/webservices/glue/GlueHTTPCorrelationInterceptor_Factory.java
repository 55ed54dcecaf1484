/*
 * Factory that creates a new GlueHTTPCorrelationInterceptor on each get. It passes the scrubber
 * taken from the provider at that moment to the constructor, then runs the members injector on the
 * new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.glue;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class GlueHTTPCorrelationInterceptor_Factory implements Factory<GlueHTTPCorrelationInterceptor> {
  private final MembersInjector<GlueHTTPCorrelationInterceptor>
      glueHTTPCorrelationInterceptorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public GlueHTTPCorrelationInterceptor_Factory(
      MembersInjector<GlueHTTPCorrelationInterceptor>
          glueHTTPCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Both arguments are null-checked only when assertions are enabled.
    assert glueHTTPCorrelationInterceptorMembersInjector != null;
    this.glueHTTPCorrelationInterceptorMembersInjector =
        glueHTTPCorrelationInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public GlueHTTPCorrelationInterceptor get() {
    // The provider is consulted on every call rather than at factory construction, so each
    // instance gets whatever scrubber the provider returns then.
    return MembersInjectors.injectMembers(
        glueHTTPCorrelationInterceptorMembersInjector,
        new GlueHTTPCorrelationInterceptor(sensitiveDataScrubberProvider.get()));
  }

  /**
   * Static creation method taking the same arguments as the constructor.
   */
  public static Factory<GlueHTTPCorrelationInterceptor> create(
      MembersInjector<GlueHTTPCorrelationInterceptor>
          glueHTTPCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new GlueHTTPCorrelationInterceptor_Factory(
        glueHTTPCorrelationInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

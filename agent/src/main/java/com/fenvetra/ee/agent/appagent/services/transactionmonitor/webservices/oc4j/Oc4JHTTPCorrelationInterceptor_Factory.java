/*
 * Dagger factory for Oc4JHTTPCorrelationInterceptor. Each get() takes a SensitiveDataScrubber from
 * its provider, constructs a new interceptor with it, and then runs the members injector on that
 * instance before returning it. The static create() method builds the same factory as the
 * constructor does.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.oc4j;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Oc4JHTTPCorrelationInterceptor_Factory implements Factory<Oc4JHTTPCorrelationInterceptor> {
  private final MembersInjector<Oc4JHTTPCorrelationInterceptor> oc4JHTTPCorrelationInterceptorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public Oc4JHTTPCorrelationInterceptor_Factory(
      MembersInjector<Oc4JHTTPCorrelationInterceptor> oc4JHTTPCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when JVM assertions are enabled. Without them, a null argument
    // fails later, at the first get().
    assert oc4JHTTPCorrelationInterceptorMembersInjector != null;
    this.oc4JHTTPCorrelationInterceptorMembersInjector = oc4JHTTPCorrelationInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Oc4JHTTPCorrelationInterceptor get() {
    // Every call builds a fresh interceptor and asks the provider for a scrubber again. Any reuse
    // of the instance is decided by whoever holds the factory.
    return MembersInjectors.injectMembers(
        oc4JHTTPCorrelationInterceptorMembersInjector,
        new Oc4JHTTPCorrelationInterceptor(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<Oc4JHTTPCorrelationInterceptor> create(
      MembersInjector<Oc4JHTTPCorrelationInterceptor> oc4JHTTPCorrelationInterceptorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Oc4JHTTPCorrelationInterceptor_Factory(
        oc4JHTTPCorrelationInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

/*
 * Dagger factory for JRubyHttpCorrelationInterceptor: get() builds a new instance with a scrubber
 * taken from the provider, then runs the members injector over it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JRubyHttpCorrelationInterceptor_Factory implements Factory<JRubyHttpCorrelationInterceptor> {
  private final MembersInjector<JRubyHttpCorrelationInterceptor> jRubyHttpCorrelationInterceptorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  
  public JRubyHttpCorrelationInterceptor_Factory(
      MembersInjector<JRubyHttpCorrelationInterceptor> jRubyHttpCorrelationInterceptorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Both dependencies must be non-null, but these checks run only when assertions are enabled.
    assert jRubyHttpCorrelationInterceptorMembersInjector != null;
    this.jRubyHttpCorrelationInterceptorMembersInjector = jRubyHttpCorrelationInterceptorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public JRubyHttpCorrelationInterceptor get() {
    // Each call creates a fresh instance; the @Singleton scope is not enforced inside this
    // factory.
    return MembersInjectors.injectMembers(
        jRubyHttpCorrelationInterceptorMembersInjector, 
        new JRubyHttpCorrelationInterceptor(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<JRubyHttpCorrelationInterceptor> create(
      MembersInjector<JRubyHttpCorrelationInterceptor> jRubyHttpCorrelationInterceptorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Static entry point that does the same as calling the constructor.
    return new JRubyHttpCorrelationInterceptor_Factory(
        jRubyHttpCorrelationInterceptorMembersInjector, sensitiveDataScrubberProvider);
  }
}

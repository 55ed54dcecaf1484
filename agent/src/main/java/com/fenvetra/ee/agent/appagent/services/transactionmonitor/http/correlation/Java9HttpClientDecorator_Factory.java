/*
 * Dagger factory for Java9HttpClientDecorator: get() builds a new instance with a scrubber from
 * the provider, then runs the members injector on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java9HttpClientDecorator_Factory implements Factory<Java9HttpClientDecorator> {
  private final MembersInjector<Java9HttpClientDecorator> java9HttpClientDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  
  public Java9HttpClientDecorator_Factory(
      MembersInjector<Java9HttpClientDecorator> java9HttpClientDecoratorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Both dependencies must be non-null, but these checks run only when assertions are enabled.
    assert java9HttpClientDecoratorMembersInjector != null;
    this.java9HttpClientDecoratorMembersInjector = java9HttpClientDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Java9HttpClientDecorator get() {
    // Each call creates a fresh instance, and @Singleton is not enforced in this factory.
    return MembersInjectors.injectMembers(
        java9HttpClientDecoratorMembersInjector, 
        new Java9HttpClientDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<Java9HttpClientDecorator> create(
      MembersInjector<Java9HttpClientDecorator> java9HttpClientDecoratorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Static entry point that does the same as calling the constructor.
    return new Java9HttpClientDecorator_Factory(
        java9HttpClientDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

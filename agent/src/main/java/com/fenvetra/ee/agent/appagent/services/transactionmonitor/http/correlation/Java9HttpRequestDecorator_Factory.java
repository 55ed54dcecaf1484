/*
 * Dagger factory for Java9HttpRequestDecorator: get() builds a new instance with a scrubber from
 * the provider, then runs the members injector on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java9HttpRequestDecorator_Factory implements Factory<Java9HttpRequestDecorator> {
  private final MembersInjector<Java9HttpRequestDecorator> java9HttpRequestDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  
  public Java9HttpRequestDecorator_Factory(
      MembersInjector<Java9HttpRequestDecorator> java9HttpRequestDecoratorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Both dependencies must be non-null, but these checks run only when assertions are enabled.
    assert java9HttpRequestDecoratorMembersInjector != null;
    this.java9HttpRequestDecoratorMembersInjector = java9HttpRequestDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public Java9HttpRequestDecorator get() {
    // Each call creates a fresh instance, and @Singleton is not enforced in this factory.
    return MembersInjectors.injectMembers(
        java9HttpRequestDecoratorMembersInjector, 
        new Java9HttpRequestDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<Java9HttpRequestDecorator> create(
      MembersInjector<Java9HttpRequestDecorator> java9HttpRequestDecoratorMembersInjector, 
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    // Static entry point that does the same as calling the constructor.
    return new Java9HttpRequestDecorator_Factory(
        java9HttpRequestDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

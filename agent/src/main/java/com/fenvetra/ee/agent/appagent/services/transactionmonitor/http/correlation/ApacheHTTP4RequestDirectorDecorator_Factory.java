/*
 * Builds ApacheHTTP4RequestDirectorDecorator instances for dependency injection. Each get() asks
 * the provider for a SensitiveDataScrubber, passes it to the constructor, and then runs the
 * members injector over the new object before returning it. The static create method only stores
 * the two dependencies and builds nothing yet.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP4RequestDirectorDecorator_Factory implements Factory<ApacheHTTP4RequestDirectorDecorator> {
  private final MembersInjector<ApacheHTTP4RequestDirectorDecorator>
      apacheHTTP4RequestDirectorDecoratorMembersInjector;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTP4RequestDirectorDecorator_Factory(
      MembersInjector<ApacheHTTP4RequestDirectorDecorator>
          apacheHTTP4RequestDirectorDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks are Java asserts, so they only run when assertions are enabled; otherwise
    // a null argument is stored here and fails later, in get().
    assert apacheHTTP4RequestDirectorDecoratorMembersInjector != null;
    this.apacheHTTP4RequestDirectorDecoratorMembersInjector =
        apacheHTTP4RequestDirectorDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTP4RequestDirectorDecorator get() {
    // Constructor injection comes first and member injection second, so the constructor cannot see
    // anything the members injector sets. Every call returns a new decorator, because the factory
    // caches nothing.
    return MembersInjectors.injectMembers(
        apacheHTTP4RequestDirectorDecoratorMembersInjector,
        new ApacheHTTP4RequestDirectorDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<ApacheHTTP4RequestDirectorDecorator> create(
      MembersInjector<ApacheHTTP4RequestDirectorDecorator>
          apacheHTTP4RequestDirectorDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTP4RequestDirectorDecorator_Factory(
        apacheHTTP4RequestDirectorDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

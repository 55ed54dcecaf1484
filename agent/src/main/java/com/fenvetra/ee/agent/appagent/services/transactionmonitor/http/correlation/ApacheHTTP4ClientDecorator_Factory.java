/*
 * Dagger factory for ApacheHTTP4ClientDecorator. get() builds a new decorator from the provided
 * SensitiveDataScrubber and runs the members injector on it before returning it. The static
 * create() just calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTP4ClientDecorator_Factory implements Factory<ApacheHTTP4ClientDecorator> {
  private final MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTP4ClientDecorator_Factory(
      MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Checked only when JVM assertions are enabled; otherwise a null is stored as given.
    assert apacheHTTP4ClientDecoratorMembersInjector != null;
    this.apacheHTTP4ClientDecoratorMembersInjector = apacheHTTP4ClientDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTP4ClientDecorator get() {
    // A new decorator is built on every call; any single-instance scoping must come from outside
    // this factory.
    return MembersInjectors.injectMembers(
        apacheHTTP4ClientDecoratorMembersInjector,
        new ApacheHTTP4ClientDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<ApacheHTTP4ClientDecorator> create(
      MembersInjector<ApacheHTTP4ClientDecorator> apacheHTTP4ClientDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheHTTP4ClientDecorator_Factory(
        apacheHTTP4ClientDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

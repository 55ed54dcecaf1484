/*
 * Dagger factory that creates ApacheHTTPTransactionDecorator with a scrubber from its provider and
 * then runs member injection on the new decorator.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheHTTPTransactionDecorator_Factory implements
    Factory<ApacheHTTPTransactionDecorator> {
  private final MembersInjector<ApacheHTTPTransactionDecorator> apacheHTTPTransactionDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheHTTPTransactionDecorator_Factory(
      MembersInjector<ApacheHTTPTransactionDecorator> apacheHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts check the arguments only when assertions are enabled with -ea.
    assert apacheHTTPTransactionDecoratorMembersInjector != null;
    this.apacheHTTPTransactionDecoratorMembersInjector = apacheHTTPTransactionDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheHTTPTransactionDecorator get() {
    // Every call builds a new decorator, and with it a new reflector and correlator, because the
    // constructor creates both.
    return MembersInjectors.injectMembers(apacheHTTPTransactionDecoratorMembersInjector,
        new ApacheHTTPTransactionDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<ApacheHTTPTransactionDecorator> create(
      MembersInjector<ApacheHTTPTransactionDecorator> apacheHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Static shortcut to the constructor, with no checks beyond the constructor's assertions.
    return new ApacheHTTPTransactionDecorator_Factory(
        apacheHTTPTransactionDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

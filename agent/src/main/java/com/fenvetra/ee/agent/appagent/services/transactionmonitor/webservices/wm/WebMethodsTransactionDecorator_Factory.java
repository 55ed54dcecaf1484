/*
 * Builds WebMethodsTransactionDecorator instances for Dagger. Each get() takes a TxCorrelator and
 * a SensitiveDataScrubber from their providers and passes them to the constructor. It then runs
 * the members injector on the new object, so injected fields and methods are filled after
 * construction. The static create method is how callers obtain a factory wired with these three
 * collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.TxCorrelator;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebMethodsTransactionDecorator_Factory implements Factory<WebMethodsTransactionDecorator> {
  private final MembersInjector<WebMethodsTransactionDecorator> webMethodsTransactionDecoratorMembersInjector;

  private final Provider<TxCorrelator> txCorrelatorProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public WebMethodsTransactionDecorator_Factory(
      MembersInjector<WebMethodsTransactionDecorator> webMethodsTransactionDecoratorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts reject null collaborators only when the JVM runs with assertions enabled.
    // Otherwise a null is stored here and fails later, inside get().
    assert webMethodsTransactionDecoratorMembersInjector != null;
    this.webMethodsTransactionDecoratorMembersInjector = webMethodsTransactionDecoratorMembersInjector;
    assert txCorrelatorProvider != null;
    this.txCorrelatorProvider = txCorrelatorProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public WebMethodsTransactionDecorator get() {
    // No instance is cached here, so each call builds and injects a new decorator.
    return MembersInjectors.injectMembers(
        webMethodsTransactionDecoratorMembersInjector,
        new WebMethodsTransactionDecorator(
            txCorrelatorProvider.get(), sensitiveDataScrubberProvider.get()));
  }

  public static Factory<WebMethodsTransactionDecorator> create(
      MembersInjector<WebMethodsTransactionDecorator> webMethodsTransactionDecoratorMembersInjector,
      Provider<TxCorrelator> txCorrelatorProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new WebMethodsTransactionDecorator_Factory(
        webMethodsTransactionDecoratorMembersInjector,
        txCorrelatorProvider,
        sensitiveDataScrubberProvider);
  }
}

/*
 * Supplies JDKHTTPTransactionDecorator instances to Dagger: on each get call the stored scrubber
 * provider feeds the decorator's constructor, and the stored members injector then completes the
 * object before it is returned.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Builds a JDKHTTPTransactionDecorator from the scrubber provider, then applies members injection.
 */
public final class JDKHTTPTransactionDecorator_Factory implements Factory<JDKHTTPTransactionDecorator> {
  private final MembersInjector<JDKHTTPTransactionDecorator> jDKHTTPTransactionDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public JDKHTTPTransactionDecorator_Factory(MembersInjector<JDKHTTPTransactionDecorator> jDKHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // Checked only when the JVM runs with assertions enabled; otherwise a null is kept and
    // surfaces as a failure in get.
    assert jDKHTTPTransactionDecoratorMembersInjector != null;
    this.jDKHTTPTransactionDecoratorMembersInjector = jDKHTTPTransactionDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public JDKHTTPTransactionDecorator get() {
    // Every call constructs a separate decorator; the scrubber is fetched from its provider at
    // this moment, so which scrubber object arrives depends on how that provider is bound.
    return MembersInjectors.injectMembers(jDKHTTPTransactionDecoratorMembersInjector, new JDKHTTPTransactionDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<JDKHTTPTransactionDecorator> create(MembersInjector<JDKHTTPTransactionDecorator> jDKHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new JDKHTTPTransactionDecorator_Factory(jDKHTTPTransactionDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

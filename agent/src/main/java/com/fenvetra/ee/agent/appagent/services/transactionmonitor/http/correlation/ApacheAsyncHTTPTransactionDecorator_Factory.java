/*
 * Dagger factory for ApacheAsyncHTTPTransactionDecorator. get() takes a SensitiveDataScrubber from
 * its provider, passes it to the decorator's constructor, then runs the members injector on the
 * new object and returns it. create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ApacheAsyncHTTPTransactionDecorator_Factory implements Factory<ApacheAsyncHTTPTransactionDecorator> {
  /**
   * Applied to each instance after construction, for any injectable members beyond the
   * constructor.
   */
  private final MembersInjector<ApacheAsyncHTTPTransactionDecorator>
      apacheAsyncHTTPTransactionDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public ApacheAsyncHTTPTransactionDecorator_Factory(
      MembersInjector<ApacheAsyncHTTPTransactionDecorator>
          apacheAsyncHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These asserts only run with JVM assertions enabled; without them a null argument is stored
    // and only surfaces when get() uses it.
    assert apacheAsyncHTTPTransactionDecoratorMembersInjector != null;
    this.apacheAsyncHTTPTransactionDecoratorMembersInjector =
        apacheAsyncHTTPTransactionDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public ApacheAsyncHTTPTransactionDecorator get() {
    // Each call builds a new decorator; this factory keeps no cached instance.
    return MembersInjectors.injectMembers(
        apacheAsyncHTTPTransactionDecoratorMembersInjector,
        new ApacheAsyncHTTPTransactionDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<ApacheAsyncHTTPTransactionDecorator> create(
      MembersInjector<ApacheAsyncHTTPTransactionDecorator>
          apacheAsyncHTTPTransactionDecoratorMembersInjector,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new ApacheAsyncHTTPTransactionDecorator_Factory(
        apacheAsyncHTTPTransactionDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

/*
 * Dagger factory for the decorator. get() takes a SensitiveDataScrubber from the provider, passes
 * it to the decorator's constructor, and then hands the new instance to the members injector
 * before returning it. The constructor asserts that both dependencies are non-null; the assertions
 * run only when Java assertions are enabled. create is a static shortcut that calls the
 * constructor with the same two arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation;

import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class TibcoBWServletTransportDriverTransactionDecorator_Factory implements Factory<TibcoBWServletTransportDriverTransactionDecorator> {
  private final MembersInjector<TibcoBWServletTransportDriverTransactionDecorator> tibcoBWServletTransportDriverTransactionDecoratorMembersInjector;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public TibcoBWServletTransportDriverTransactionDecorator_Factory(MembersInjector<TibcoBWServletTransportDriverTransactionDecorator> tibcoBWServletTransportDriverTransactionDecoratorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    assert tibcoBWServletTransportDriverTransactionDecoratorMembersInjector != null;
    this.tibcoBWServletTransportDriverTransactionDecoratorMembersInjector = tibcoBWServletTransportDriverTransactionDecoratorMembersInjector;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public TibcoBWServletTransportDriverTransactionDecorator get() {  
    // A new decorator is built on every call; the factory keeps no instance of its own.
    return MembersInjectors.injectMembers(tibcoBWServletTransportDriverTransactionDecoratorMembersInjector, new TibcoBWServletTransportDriverTransactionDecorator(sensitiveDataScrubberProvider.get()));
  }

  public static Factory<TibcoBWServletTransportDriverTransactionDecorator> create(MembersInjector<TibcoBWServletTransportDriverTransactionDecorator> tibcoBWServletTransportDriverTransactionDecoratorMembersInjector, Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {  
    return new TibcoBWServletTransportDriverTransactionDecorator_Factory(tibcoBWServletTransportDriverTransactionDecoratorMembersInjector, sensitiveDataScrubberProvider);
  }
}

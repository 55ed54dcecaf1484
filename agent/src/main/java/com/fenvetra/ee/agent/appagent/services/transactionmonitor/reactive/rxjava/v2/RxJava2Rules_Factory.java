/*
 * Builds a new RxJava2Rules for each get() call, taking the strategy from its provider at that
 * moment; create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RxJava2Rules_Factory implements Factory<RxJava2Rules> {
  private final Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;

  public RxJava2Rules_Factory(Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {
    // Checked only when Java assertions are enabled.
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
  }

  @Override
  public RxJava2Rules get() {
    return new RxJava2Rules(asyncInstrumentationStrategyProvider.get());
  }

  public static Factory<RxJava2Rules> create(Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {
    return new RxJava2Rules_Factory(asyncInstrumentationStrategyProvider);
  }
}

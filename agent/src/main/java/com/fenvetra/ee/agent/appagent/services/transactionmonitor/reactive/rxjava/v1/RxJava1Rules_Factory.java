/*
 * Supplies RxJava1Rules to the dependency-injection graph, building a new instance on each get()
 * from whatever AsyncInstrumentationStrategy the provider returns at that moment.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava.v1;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RxJava1Rules_Factory implements Factory<RxJava1Rules> {
  private final javax.inject.Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;
  
  public RxJava1Rules_Factory(javax.inject.Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider){  
    // Checked only when the JVM runs with assertions enabled; otherwise a null provider is stored
    // and fails on the first get().
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
  }

  @Override
  public RxJava1Rules get() {  
    return new RxJava1Rules(asyncInstrumentationStrategyProvider.get());
  }
  
  public static Factory<RxJava1Rules> create(javax.inject.Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider){  
    return new RxJava1Rules_Factory(asyncInstrumentationStrategyProvider);
  }
}

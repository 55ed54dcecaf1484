/*
 * Dagger factory that builds a VertxHttpRuleApplier from an IBCIEngineService and an
 * AsyncInstrumentationStrategy, each fetched from its provider on every get call, so each call
 * returns a new instance. The constructor only stores the providers, checking them for null with
 * assertions, which run only when the JVM enables them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxHttpRuleApplier_Factory implements Factory<VertxHttpRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider;

  public VertxHttpRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {  
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert asyncInstrumentationStrategyProvider != null;
    this.asyncInstrumentationStrategyProvider = asyncInstrumentationStrategyProvider;
  }

  @Override
  public VertxHttpRuleApplier get() {  
    return new VertxHttpRuleApplier(bciEngineProvider.get(), asyncInstrumentationStrategyProvider.get());
  }

  /**
   * Static shorthand for the constructor, taking the same two providers.
   */
  public static Factory<VertxHttpRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider, Provider<AsyncInstrumentationStrategy> asyncInstrumentationStrategyProvider) {  
    return new VertxHttpRuleApplier_Factory(bciEngineProvider, asyncInstrumentationStrategyProvider);
  }
}

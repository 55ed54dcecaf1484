/*
 * Supplies SpringBatchRuleApplier instances to the injection framework, pulling one engine service
 * and one constructor-args object from their providers on every get call. No caching happens here,
 * so whether the applier is shared depends on how this factory is wrapped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.batch;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SpringBatchRuleApplier_Factory implements Factory<SpringBatchRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<SpringBatchConstructorArgs> springBatchConstructorArgsProvider;

  public SpringBatchRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<SpringBatchConstructorArgs> springBatchConstructorArgsProvider) {  
    // Java assertions run only when enabled, so otherwise a null provider is stored and fails
    // later in get.
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert springBatchConstructorArgsProvider != null;
    this.springBatchConstructorArgsProvider = springBatchConstructorArgsProvider;
  }

  @Override
  public SpringBatchRuleApplier get() {    
    // Each call builds a new applier, and with it a fresh rule set.
    return new SpringBatchRuleApplier(
        bciEngineServiceProvider.get(), springBatchConstructorArgsProvider.get());
  }

  public static Factory<SpringBatchRuleApplier> create(
      Provider<IBCIEngineService> bciEngineServiceProvider,
      Provider<SpringBatchConstructorArgs> springBatchConstructorArgsProvider) {
    return new SpringBatchRuleApplier_Factory(
        bciEngineServiceProvider, springBatchConstructorArgsProvider);
  }
}

/*
 * Dagger factory for GrpcRuleApplier; each get builds a new applier, which creates its own
 * GrpcRules and rule set from a fresh bytecode-engine value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GrpcRuleApplier_Factory implements Factory<GrpcRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  public GrpcRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider) {  
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public GrpcRuleApplier get() {  
    return new GrpcRuleApplier(
        bciEngineProvider.get());
  }

  public static Factory<GrpcRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider) {  
    return new GrpcRuleApplier_Factory(
        bciEngineProvider);
  }
}

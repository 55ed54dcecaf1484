/*
 * Dagger factory that builds a GrpcConfiguration from a config-manager provider and a rule-applier
 * provider, pulling a value from each on every get.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.grpc;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class GrpcConfiguration_Factory implements Factory<GrpcConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<GrpcRuleApplier> grpcRuleApplierProvider;

  public GrpcConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider, 
      Provider<GrpcRuleApplier> grpcRuleApplierProvider) {  
    // These null checks run only when assertions are enabled in the JVM; otherwise a null provider
    // is stored and the call to get throws.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert grpcRuleApplierProvider != null;
    this.grpcRuleApplierProvider = grpcRuleApplierProvider;
  }

  @Override
  public GrpcConfiguration get() {  
    // The constructor registers the new object as a config listener, so each get call registers
    // another listener.
    return new GrpcConfiguration(
        configManagerProvider.get(),
        grpcRuleApplierProvider.get());
  }

  public static Factory<GrpcConfiguration> create(
      Provider<IConfigManager> configManagerProvider, 
      Provider<GrpcRuleApplier> grpcRuleApplierProvider) {  
    return new GrpcConfiguration_Factory(
        configManagerProvider, 
        grpcRuleApplierProvider);
  }
}

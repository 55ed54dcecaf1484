/*
 * Dagger factory that builds AkkaHttpStreamConfiguration from a config-manager provider and a
 * rule-applier provider. Each get call resolves both providers and constructs a new instance; any
 * singleton scoping is not handled in this class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AkkaHttpStreamConfiguration_Factory implements Factory<AkkaHttpStreamConfiguration>{
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AkkaHttpStreamRuleApplier> akkaHttpStreamRuleApplierProvider;

  public AkkaHttpStreamConfiguration_Factory(Provider<IConfigManager> configManagerProvider, Provider<AkkaHttpStreamRuleApplier> akkaHttpStreamRuleApplierProvider) {  
    // These asserts reject null providers only when Java assertions are enabled at runtime.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert akkaHttpStreamRuleApplierProvider != null;
    this.akkaHttpStreamRuleApplierProvider = akkaHttpStreamRuleApplierProvider;
  }

  @Override public AkkaHttpStreamConfiguration get() {  
    // The constructor registers the new object as a property listener, so each call to get adds
    // another registration.
    return new AkkaHttpStreamConfiguration(configManagerProvider.get(), akkaHttpStreamRuleApplierProvider.get());
  }

  public static Factory<AkkaHttpStreamConfiguration> create(Provider<IConfigManager> configManagerProvider, Provider<AkkaHttpStreamRuleApplier> akkaHttpStreamRuleApplierProvider) {  
    return new AkkaHttpStreamConfiguration_Factory(configManagerProvider, akkaHttpStreamRuleApplierProvider);
  }
}

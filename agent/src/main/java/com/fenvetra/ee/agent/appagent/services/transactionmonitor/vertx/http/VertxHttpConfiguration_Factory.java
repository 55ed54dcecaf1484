/*
 * Dagger Factory that builds a new VertxHttpConfiguration on every get call, pulling the config
 * manager, Netty configuration and rule applier from their providers at that moment. get itself
 * never caches, so any single-instance behaviour has to come from whatever wraps this factory. The
 * constructor only stores the providers, and it checks them for null with assertions, which run
 * only when the JVM enables them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxHttpConfiguration_Factory implements Factory<VertxHttpConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<VertxHttpRuleApplier> vertxHttpRuleApplierProvider;

  public VertxHttpConfiguration_Factory(Provider<IConfigManager> configManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<VertxHttpRuleApplier> vertxHttpRuleApplierProvider) {  
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert vertxHttpRuleApplierProvider != null;
    this.vertxHttpRuleApplierProvider = vertxHttpRuleApplierProvider;
  }

  @Override
  public VertxHttpConfiguration get() {  
    // Providers are resolved in constructor-argument order, and the VertxHttpConfiguration
    // constructor registers the new object with the config manager, so each get call registers
    // another instance.
    return new VertxHttpConfiguration(configManagerProvider.get(), nettyConfigurationProvider.get(), vertxHttpRuleApplierProvider.get());
  }

  public static Factory<VertxHttpConfiguration> create(Provider<IConfigManager> configManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<VertxHttpRuleApplier> vertxHttpRuleApplierProvider) {  
    return new VertxHttpConfiguration_Factory(configManagerProvider, nettyConfigurationProvider, vertxHttpRuleApplierProvider);
  }
}

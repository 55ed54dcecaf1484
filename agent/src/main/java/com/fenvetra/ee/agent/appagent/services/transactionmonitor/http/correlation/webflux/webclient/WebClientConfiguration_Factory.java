/*
 * Builds WebClientConfiguration from three providers in the order the constructor declares its
 * parameters. Each get() call asks every provider for a value and constructs a new instance, so
 * this factory caches nothing itself. Building the object also registers it with the config
 * manager, because the constructor does that.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebClientConfiguration_Factory implements Factory<WebClientConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<WebClientSpringRuleApplier> webClientSpringRuleApplierProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  public WebClientConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<WebClientSpringRuleApplier> webClientSpringRuleApplierProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    // These asserts run only when the JVM is started with -ea; otherwise a null provider is stored
    // and fails later with a NullPointerException inside get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert webClientSpringRuleApplierProvider != null;
    this.webClientSpringRuleApplierProvider = webClientSpringRuleApplierProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  @Override
  public WebClientConfiguration get() {
    // The providers are resolved at this point, not when the factory is created, so each get()
    // sees whatever the providers return now.
    return new WebClientConfiguration(
        configManagerProvider.get(),
        webClientSpringRuleApplierProvider.get(),
        nettyConfigurationProvider.get());
  }

  /**
   * Static entry point that only wraps the constructor; it adds no caching or checks of its own.
   */
  public static Factory<WebClientConfiguration> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<WebClientSpringRuleApplier> webClientSpringRuleApplierProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    return new WebClientConfiguration_Factory(
        configManagerProvider, webClientSpringRuleApplierProvider, nettyConfigurationProvider);
  }
}

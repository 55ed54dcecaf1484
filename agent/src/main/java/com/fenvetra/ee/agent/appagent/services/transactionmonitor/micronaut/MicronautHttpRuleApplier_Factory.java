/*
 * Creates MicronautHttpRuleApplier instances for dependency injection by pulling one value from
 * each of three providers and passing them to the public constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.micronaut;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A {@link Factory} implementation for
 * {@link MicronautHttpRuleApplier}.
 */
public final class MicronautHttpRuleApplier_Factory implements Factory<MicronautHttpRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  /**
   * The asserts reject null providers only when the JVM runs with assertions enabled; otherwise a
   * null provider shows up later as a NullPointerException in get.
   */
  public MicronautHttpRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  /**
   * Resolves every provider on each call and builds a new instance, caching nothing here; each new
   * instance registers itself with the config manager in its constructor.
   */
  @Override
  public MicronautHttpRuleApplier get() {
    return new MicronautHttpRuleApplier(
        bciEngineProvider.get(), configManagerProvider.get(), nettyConfigurationProvider.get());
  }

  /**
   * Static shortcut for the constructor, returning the instance typed as the Factory interface.
   */
  public static Factory<MicronautHttpRuleApplier> create(
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    return new MicronautHttpRuleApplier_Factory(
        bciEngineProvider, configManagerProvider, nettyConfigurationProvider);
  }
}

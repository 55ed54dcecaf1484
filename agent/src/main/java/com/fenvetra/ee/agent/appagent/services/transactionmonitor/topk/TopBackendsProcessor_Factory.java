/*
 * Builds TopBackendsProcessor instances for Dagger dependency injection. Six providers are
 * captured once. Each get call pulls one value from every provider and passes them, in a fixed
 * order, to the processor's constructor. The static create method is how wiring code obtains the
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TopBackendsProcessor_Factory implements Factory<TopBackendsProcessor> {
  /**
   * Each provider field is read on every get call, so the provider's own scope decides whether
   * processors share dependencies or receive fresh ones.
   */
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IConfigurationChannel> configurationChannelProvider;

  private final Provider<DevModeConfig> devModeConfigProvider;

  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;

  public TopBackendsProcessor_Factory(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<DevModeConfig> devModeConfigProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later in get with a NullPointerException.
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
    this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }

  @Override
  public TopBackendsProcessor get() {
    // No caching happens here: each call constructs a new processor, and the argument order
    // mirrors the constructor's parameter list.
    return new TopBackendsProcessor(
        schedulerManagerProvider.get(),
        configManagerProvider.get(),
        configurationChannelProvider.get(),
        devModeConfigProvider.get(),
        jdbcConfigurationProvider.get(),
        sensitiveDataScrubberProvider.get());
  }

  /**
   * Returns the factory typed as the Factory interface and forwards the providers unchanged to the
   * constructor.
   */
  public static Factory<TopBackendsProcessor> create(
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IConfigurationChannel> configurationChannelProvider,
      Provider<DevModeConfig> devModeConfigProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new TopBackendsProcessor_Factory(
        schedulerManagerProvider,
        configManagerProvider,
        configurationChannelProvider,
        devModeConfigProvider,
        jdbcConfigurationProvider,
        sensitiveDataScrubberProvider);
  }
}

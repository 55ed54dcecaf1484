/*
 * Dagger provider for DevModeConfig. Each get() builds a new DevModeConfig with the IConfigManager
 * from the provider, whose constructor registers the config as a listener, then runs the members
 * injector on it before returning. The asserts reject null arguments only when assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DevModeConfig_Factory implements Factory<DevModeConfig> {
  private final MembersInjector<DevModeConfig> devModeConfigMembersInjector;

  private final Provider<IConfigManager> configManagerProvider;

  public DevModeConfig_Factory(
      MembersInjector<DevModeConfig> devModeConfigMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    assert devModeConfigMembersInjector != null;
    this.devModeConfigMembersInjector = devModeConfigMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public DevModeConfig get() {
    return MembersInjectors.injectMembers(
        devModeConfigMembersInjector, new DevModeConfig(configManagerProvider.get()));
  }

  public static Factory<DevModeConfig> create(
      MembersInjector<DevModeConfig> devModeConfigMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    return new DevModeConfig_Factory(devModeConfigMembersInjector, configManagerProvider);
  }
}

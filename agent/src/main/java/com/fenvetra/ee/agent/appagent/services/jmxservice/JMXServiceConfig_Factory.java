/*
 * Builds JMXServiceConfig for the Dagger graph. get() takes an IConfigManager from its provider
 * and passes it to the constructor, which registers the listener and reads the initial properties.
 * It then runs the members injector on the new object and returns it. create() is a static
 * shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.jmxservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JMXServiceConfig_Factory implements Factory<JMXServiceConfig> {
  private final MembersInjector<JMXServiceConfig> jMXServiceConfigMembersInjector;

  private final Provider<IConfigManager> configManagerProvider;

  public JMXServiceConfig_Factory(
      MembersInjector<JMXServiceConfig> jMXServiceConfigMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    // These asserts run only when assertions are enabled with -ea. Otherwise a null is stored and
    // first fails as a NullPointerException inside get().
    assert jMXServiceConfigMembersInjector != null;
    this.jMXServiceConfigMembersInjector = jMXServiceConfigMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public JMXServiceConfig get() {
    // The constructor finishes before member injection, so anything the injector sets is not yet
    // available while initialize runs.
    return MembersInjectors.injectMembers(
        jMXServiceConfigMembersInjector, new JMXServiceConfig(configManagerProvider.get()));
  }

  public static Factory<JMXServiceConfig> create(
      MembersInjector<JMXServiceConfig> jMXServiceConfigMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    return new JMXServiceConfig_Factory(jMXServiceConfigMembersInjector, configManagerProvider);
  }
}

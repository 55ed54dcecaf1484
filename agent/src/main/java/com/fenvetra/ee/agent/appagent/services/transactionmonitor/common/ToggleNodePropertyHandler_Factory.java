/*
 * Dagger factory that builds a ToggleNodePropertyHandler from a config-manager provider. The
 * factory itself caches nothing, so each get makes a new handler.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ToggleNodePropertyHandler_Factory implements Factory<ToggleNodePropertyHandler> {
  private final Provider<IConfigManager> configManagerProvider;

  public ToggleNodePropertyHandler_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This check runs only when JVM assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public ToggleNodePropertyHandler get() {  
    // Asks the provider for a config manager on every call.
    return new ToggleNodePropertyHandler(configManagerProvider.get());
  }

  public static Factory<ToggleNodePropertyHandler> create(Provider<IConfigManager> configManagerProvider) {	  
    return new ToggleNodePropertyHandler_Factory(configManagerProvider);
  }
}

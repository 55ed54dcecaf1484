/*
 * Dagger-style factory that builds a LeakManager on demand: each get call pulls an IConfigManager
 * from the wrapped provider and hands it to a new LeakManager.
 */
package com.fenvetra.ee.agent.appagent.services.objectmonitor.memory;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LeakManager_Factory implements Factory<LeakManager> {
  private final Provider<IConfigManager> configManagerProvider;  
  
  public LeakManager_Factory(Provider<IConfigManager> configManagerProvider) {  
    // The assert only runs with assertions enabled; otherwise a null provider surfaces as a
    // NullPointerException on the first get call.
    assert configManagerProvider != null;  
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public LeakManager get() {  
    return new LeakManager(configManagerProvider.get());
  }

  public static Factory<LeakManager> create(Provider<IConfigManager> configManagerProvider) {
	return new LeakManager_Factory(configManagerProvider);
  }
}

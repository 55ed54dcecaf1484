/*
 * Dagger factory that builds a new VertxMessageEntryConfiguration on each get call, passing it the
 * config manager from the stored provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.message;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxMessageEntryConfiguration_Factory implements Factory<VertxMessageEntryConfiguration> {  
  private final Provider<IConfigManager> configManagerProvider;  
  
  public VertxMessageEntryConfiguration_Factory(Provider<IConfigManager> configManagerProvider) {  
    // This is an assert, so the null check only runs when the JVM has assertions enabled.
    assert configManagerProvider != null;  
    this.configManagerProvider = configManagerProvider;  
  }  
  
  @Override 
  public VertxMessageEntryConfiguration get() {  
    // Each call builds a new instance, and that instance registers itself as another config
    // listener.
    return new VertxMessageEntryConfiguration(configManagerProvider.get());  
  }  

  public static Factory<VertxMessageEntryConfiguration> create(Provider<IConfigManager> configManagerProvider) {
    return new VertxMessageEntryConfiguration_Factory(configManagerProvider);  
  } }

/*
 * Dagger factory that builds a new RMIConfiguration from the provided config manager on each
 * get(). Each construction registers another property listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.sun.jrmp;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RMIConfiguration_Factory implements Factory<RMIConfiguration> {
  private final Provider<IConfigManager> managerProvider;
  
  public RMIConfiguration_Factory(Provider<IConfigManager> managerProvider){  
    // This check runs only when JVM assertions are enabled.
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  @Override
  public RMIConfiguration get() {  
    return new RMIConfiguration(managerProvider.get());
  }
  
  public static Factory<RMIConfiguration> create(Provider<IConfigManager> managerProvider) {  
    return new RMIConfiguration_Factory(managerProvider);
  }
}

/*
 * The single enum constant acts as the factory: every get() call builds a new
 * JVMClassLoadingInfoProvider, and create() returns that constant.
 */
package com.fenvetra.ee.agent.appagent.services.management;

import dagger.internal.Factory;

public enum JVMClassLoadingInfoProvider_Factory
  implements Factory<JVMClassLoadingInfoProvider>
{
  INSTANCE;

  public JVMClassLoadingInfoProvider get() {
    return new JVMClassLoadingInfoProvider();
  }

  public static Factory<JVMClassLoadingInfoProvider> create() {
    return INSTANCE;
  }
}

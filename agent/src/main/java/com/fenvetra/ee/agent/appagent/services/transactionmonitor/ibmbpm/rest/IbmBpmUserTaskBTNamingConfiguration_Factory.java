/*
 * Supplies IbmBpmUserTaskBTNamingConfiguration instances to Dagger by taking one IConfigManager
 * and one IbmBpmUtils from the stored providers on every get call. Whether each call receives
 * fresh or shared dependencies depends on how those providers are scoped.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.rest;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ibmbpm.IbmBpmUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class IbmBpmUserTaskBTNamingConfiguration_Factory implements Factory<IbmBpmUserTaskBTNamingConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IbmBpmUtils> ibmBpmUtilsProvider;

  public IbmBpmUserTaskBTNamingConfiguration_Factory(Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    // These checks are Java asserts, so they run only when the JVM has assertions enabled;
    // otherwise a null provider is stored and fails with a NullPointerException on the first get.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert ibmBpmUtilsProvider != null;
    this.ibmBpmUtilsProvider = ibmBpmUtilsProvider;
  }

  @Override
  public IbmBpmUserTaskBTNamingConfiguration get() {
    return new IbmBpmUserTaskBTNamingConfiguration(configManagerProvider.get(), ibmBpmUtilsProvider.get());
  }

  public static Factory<IbmBpmUserTaskBTNamingConfiguration> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IbmBpmUtils> ibmBpmUtilsProvider) {
    return new IbmBpmUserTaskBTNamingConfiguration_Factory(configManagerProvider, ibmBpmUtilsProvider);
  }
}

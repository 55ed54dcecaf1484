/*
 * Dagger factory that builds an EUMRuleApplier on each get() from one instance taken from each of
 * its three providers. The providers are stored at construction, and their values are read only
 * when get() runs. The asserts reject null providers only when assertions are enabled; otherwise a
 * null provider fails later in get(). create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.eum;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EUMRuleApplier_Factory implements Factory<EUMRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  
  public EUMRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider, Provider<IConfigManager> configManagerProvider, Provider<IJava9Util> java9UtilProvider)
  {
    assert (bciEngineProvider != null);
    this.bciEngineProvider = bciEngineProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (java9UtilProvider != null);
    this.java9UtilProvider = java9UtilProvider;
  }
  
  @Override
  public EUMRuleApplier get()
  {
    // Each call constructs a new applier, which in turn creates its own five appliers and its
    // Velocity rule.
    return new EUMRuleApplier(this.bciEngineProvider.get(), this.configManagerProvider.get(), (IJava9Util)this.java9UtilProvider.get());
  }
  
  public static Factory<EUMRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider, Provider<IConfigManager> configManagerProvider, Provider<IJava9Util> java9UtilProvider)
  {
    return new EUMRuleApplier_Factory(bciEngineProvider, configManagerProvider, java9UtilProvider);
  }
}

/*
 * Dagger factory that builds RxJavaConfiguration from two providers, the config manager and the
 * RxJava rule applier. Each get() call pulls fresh values from both providers and calls the
 * constructor, so each call yields a new instance that registers itself with the config manager
 * again. Any singleton scoping has to come from the code that calls this factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.reactive.rxjava;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RxJavaConfiguration_Factory
  implements Factory<RxJavaConfiguration>
{
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<RxJavaRuleApplier> rxJavaRuleApplierProvider;

  public RxJavaConfiguration_Factory(Provider<IConfigManager> configManagerProvider, Provider<RxJavaRuleApplier> rxJavaRuleApplierProvider)
  {
    // These null checks run only when Java assertions are enabled. Without them, a null provider
    // fails later, at the first get().
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (rxJavaRuleApplierProvider != null);
    this.rxJavaRuleApplierProvider = rxJavaRuleApplierProvider;
  }

  @Override
  public RxJavaConfiguration get() {
    return new RxJavaConfiguration(this.configManagerProvider.get(), this.rxJavaRuleApplierProvider.get());
  }

  /**
   * Static entry point that only wraps the two providers; nothing is resolved until get() is
   * called.
   */
  public static Factory<RxJavaConfiguration> create(Provider<IConfigManager> configManagerProvider, Provider<RxJavaRuleApplier> rxJavaRuleApplierProvider)
  {
    return new RxJavaConfiguration_Factory(configManagerProvider, rxJavaRuleApplierProvider);
  }
}

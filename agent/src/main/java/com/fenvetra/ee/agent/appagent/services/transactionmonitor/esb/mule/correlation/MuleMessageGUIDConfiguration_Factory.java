/*
 * Dagger factory that builds a MuleMessageGUIDConfiguration from two providers. create wraps the
 * providers, and each get call pulls a config manager and a rule applier from them and constructs
 * a new instance, whose constructor registers it as a property listener.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.mule.correlation;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MuleMessageGUIDConfiguration_Factory implements Factory<MuleMessageGUIDConfiguration> {
    private final Provider<IConfigManager> configManagerProvider;

    private final Provider<MuleCorrelationRuleApplier> ruleApplierProvider;

    public MuleMessageGUIDConfiguration_Factory(
        Provider<IConfigManager> configManagerProvider,
        Provider<MuleCorrelationRuleApplier> ruleApplierProvider
    ) {
      // These null checks run only when Java assertions are enabled; otherwise a null provider
      // fails later, in get.
      assert configManagerProvider != null;
      this.configManagerProvider = configManagerProvider;
      assert ruleApplierProvider != null;
      this.ruleApplierProvider = ruleApplierProvider;
    }

    @Override
    public MuleMessageGUIDConfiguration get() {
      return new MuleMessageGUIDConfiguration(
          configManagerProvider.get(), ruleApplierProvider.get());
    }

    public static Factory<MuleMessageGUIDConfiguration> create(
        Provider<IConfigManager> configManagerProvider,
        Provider<MuleCorrelationRuleApplier> ruleApplierProvider) {
      return new MuleMessageGUIDConfiguration_Factory(configManagerProvider, ruleApplierProvider);
    }
}

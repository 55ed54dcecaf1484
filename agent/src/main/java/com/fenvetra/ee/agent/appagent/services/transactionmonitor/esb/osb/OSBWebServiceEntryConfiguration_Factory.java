/*
 * Dagger factory for OSBWebServiceEntryConfiguration. get() builds an instance from the
 * config-manager and rule-applier providers, and create() wires those providers into a new
 * factory. Unlike the interceptor factories, it has no members injector, so the constructor alone
 * prepares the object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class OSBWebServiceEntryConfiguration_Factory implements Factory<OSBWebServiceEntryConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<OSBRuleApplier> osbRuleApplierProvider;

  public OSBWebServiceEntryConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<OSBRuleApplier> osbRuleApplierProvider) {
    // These asserts guard the providers only when assertions are enabled.
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert osbRuleApplierProvider != null;
    this.osbRuleApplierProvider = osbRuleApplierProvider;
  }

  @Override
  public OSBWebServiceEntryConfiguration get() {
    // Each call constructs a new object, and that constructor registers it with the config manager
    // as a property listener.
    return new OSBWebServiceEntryConfiguration(
        configManagerProvider.get(), osbRuleApplierProvider.get());
  }

  /**
   * Arguments pass straight through to the constructor in the same order.
   */
  public static Factory<OSBWebServiceEntryConfiguration> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<OSBRuleApplier> osbRuleApplierProvider) {
    return new OSBWebServiceEntryConfiguration_Factory(
        configManagerProvider, osbRuleApplierProvider);
  }
}

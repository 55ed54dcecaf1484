/*
 * Supplies DynamicRulesManager instances through dagger's Factory interface, taking an
 * IAgentInstallManager from the given Provider and passing it to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation;

import com.fenvetra.ee.agent.appagent.kernel.IAgentInstallManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicRulesManager_Factory implements Factory<DynamicRulesManager> {
  private final Provider<IAgentInstallManager> installManagerProvider;

  public DynamicRulesManager_Factory(Provider<IAgentInstallManager> installManagerProvider) {  
    // This check runs only when assertions are enabled; otherwise a null provider is stored and
    // get() fails on its first call.
    assert installManagerProvider != null;
    this.installManagerProvider = installManagerProvider;
  }

  @Override
  public DynamicRulesManager get() {  
    // No caching here, so each call builds a new manager with a fresh provider lookup.
    return new DynamicRulesManager(installManagerProvider.get());
  }

  public static Factory<DynamicRulesManager> create(Provider<IAgentInstallManager> installManagerProvider) {  
    return new DynamicRulesManager_Factory(installManagerProvider);
  }
}

/*
 * Dagger factory that builds a new JavaAgentSocketConfiguration on each get call from the rule
 * applier and config manager providers. Because that constructor registers the new object as a
 * property listener, each get adds one more registered listener. The asserts in the constructor
 * reject null providers only when assertions are enabled. create is a static shortcut to the
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JavaAgentSocketConfiguration_Factory implements Factory<JavaAgentSocketConfiguration> {
  private final Provider<JavaSocketRuleApplier> socketRuleApplierProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public JavaAgentSocketConfiguration_Factory(Provider<JavaSocketRuleApplier> socketRuleApplierProvider, Provider<IConfigManager> configManagerProvider) {  
    assert socketRuleApplierProvider != null;
    this.socketRuleApplierProvider = socketRuleApplierProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;  
  }

  @Override
  public JavaAgentSocketConfiguration get() {
    return new JavaAgentSocketConfiguration(socketRuleApplierProvider.get(), configManagerProvider.get());
  }

  public static Factory<JavaAgentSocketConfiguration> create(Provider<JavaSocketRuleApplier> socketRuleApplierProvider, Provider<IConfigManager> configManagerProvider) {  
    return new JavaAgentSocketConfiguration_Factory(socketRuleApplierProvider, configManagerProvider);
  }
}

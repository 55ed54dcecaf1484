package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.kernel.spi.IJavaAgent;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds SelfServiceNameManager instances for dependency injection. Each call to get asks every
 * Provider for a value and constructs a new manager, so the constructor's side effects, observer
 * registration and rule application, repeat on every call. create is a static shortcut for the
 * constructor.
 */
public final class SelfServiceNameManager_Factory implements Factory<SelfServiceNameManager> {
  private final Provider<TibcoSelfServiceRuleApplier> tibcoSelfServiceRuleApplierProvider;

  private final Provider<SelfServiceSocketListenerRuleApplier> selfServiceSocketListenerRuleApplierProvider;

  private final Provider<IJavaAgent> javaAgentProvider;

  public SelfServiceNameManager_Factory(
      Provider<TibcoSelfServiceRuleApplier> tibcoSelfServiceRuleApplierProvider,
      Provider<SelfServiceSocketListenerRuleApplier> selfServiceSocketListenerRuleApplierProvider,
      Provider<IJavaAgent> javaAgentProvider) {
    // These null checks run only when assertions are enabled; otherwise a null provider fails
    // later, in get.
    assert tibcoSelfServiceRuleApplierProvider != null;
    this.tibcoSelfServiceRuleApplierProvider = tibcoSelfServiceRuleApplierProvider;
    assert selfServiceSocketListenerRuleApplierProvider != null;
    this.selfServiceSocketListenerRuleApplierProvider = selfServiceSocketListenerRuleApplierProvider;
    assert javaAgentProvider != null;
    this.javaAgentProvider = javaAgentProvider;
  }

  @Override
  public SelfServiceNameManager get() {
    // Providers are consulted in the order of the constructor's parameters, and no instance is
    // cached here.
    return new SelfServiceNameManager(
      tibcoSelfServiceRuleApplierProvider.get(), 
      selfServiceSocketListenerRuleApplierProvider.get(), 
      javaAgentProvider.get());
  }

  public static Factory<SelfServiceNameManager> create(
      Provider<TibcoSelfServiceRuleApplier> tibcoSelfServiceRuleApplierProvider,
      Provider<SelfServiceSocketListenerRuleApplier> selfServiceSocketListenerRuleApplierProvider,
      Provider<IJavaAgent> javaAgentProvider) {
    return new SelfServiceNameManager_Factory(tibcoSelfServiceRuleApplierProvider, selfServiceSocketListenerRuleApplierProvider, javaAgentProvider);
  }
}

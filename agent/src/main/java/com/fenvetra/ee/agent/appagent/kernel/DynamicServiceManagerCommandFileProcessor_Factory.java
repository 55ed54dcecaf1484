/*
 * Dagger factory for DynamicServiceManagerCommandFileProcessor that keeps the Provider rather than
 * a manager. Each get() call therefore constructs a new processor around whatever manager the
 * provider returns at that moment; create() is a static wrapper around the constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicServiceManagerCommandFileProcessor_Factory implements Factory<DynamicServiceManagerCommandFileProcessor> {
  private final Provider<DynamicServiceMBeanManager> managerProvider;

  public DynamicServiceManagerCommandFileProcessor_Factory(Provider<DynamicServiceMBeanManager> managerProvider) {  
    assert managerProvider != null;
    this.managerProvider = managerProvider;
  }

  @Override
  public DynamicServiceManagerCommandFileProcessor get() {  
    return new DynamicServiceManagerCommandFileProcessor(managerProvider.get());
  }

  public static Factory<DynamicServiceManagerCommandFileProcessor> create(Provider<DynamicServiceMBeanManager> managerProvider) {  
    return new DynamicServiceManagerCommandFileProcessor_Factory(managerProvider);
  }
}

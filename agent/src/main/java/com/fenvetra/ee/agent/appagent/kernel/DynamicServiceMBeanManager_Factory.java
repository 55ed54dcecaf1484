/*
 * Supplies DynamicServiceMBeanManager instances to Dagger through a single enum constant, creating
 * a new manager on every get call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;

public enum DynamicServiceMBeanManager_Factory implements Factory<DynamicServiceMBeanManager> {
  INSTANCE;

  @Override
  public DynamicServiceMBeanManager get() {
    return new DynamicServiceMBeanManager();
  }

  public static Factory<DynamicServiceMBeanManager> create() {
    return INSTANCE;
  }
}

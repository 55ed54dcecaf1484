/*
 * Provides ResourceMonitorHelper, which needs no dependencies; the single enum constant is the
 * factory, and each get() creates a new helper.
 */
package com.fenvetra.ee.agent.appagent.services.resources.common;

import dagger.internal.Factory;

public enum ResourceMonitorHelper_Factory implements Factory<ResourceMonitorHelper> {
  INSTANCE;

  @Override
  public ResourceMonitorHelper get() {  
    return new ResourceMonitorHelper();
  }

  public static Factory<ResourceMonitorHelper> create() {
    return INSTANCE;
  }
}

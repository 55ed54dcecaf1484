/*
 * Dagger factory that builds a new ResourceMetricsHolder on every get() call, exposed through its
 * single INSTANCE constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics;

import dagger.internal.Factory;

public enum ResourceMetricsHolder_Factory
  implements Factory<ResourceMetricsHolder>
{
  INSTANCE;

  @Override
  public ResourceMetricsHolder get()
  {
    return new ResourceMetricsHolder();
  }

  public static Factory<ResourceMetricsHolder> create() {
    return INSTANCE;
  }
}

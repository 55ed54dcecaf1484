/*
 * Dagger factory whose single enum instance creates a new ResourceUsageHolder on every get; it
 * needs no dependencies.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum ResourceUsageHolder_Factory implements Factory<ResourceUsageHolder> {
  INSTANCE;

  @Override
  public ResourceUsageHolder get() {
    return new ResourceUsageHolder();
  }

  public static Factory<ResourceUsageHolder> create() {
    return INSTANCE;
  }
}

/*
 * Dagger factory held in a single enum constant. Each get() builds a new CPUUsageProvider, so any
 * sharing has to come from the component that uses it.
 */
package com.fenvetra.ee.agent.appagent.management.cpu;

import dagger.internal.Factory;

public enum CPUUsageProvider_Factory implements Factory<CPUUsageProvider> {
  INSTANCE;

  @Override
  public CPUUsageProvider get() {
    return new CPUUsageProvider();
  }

  public static Factory<CPUUsageProvider> create() {
    return INSTANCE;
  }
}

/*
 * Dagger factory held in a single enum constant. Each get() constructs a new MemoryUsageProvider,
 * which scans the GC beans again.
 */
package com.fenvetra.ee.agent.appagent.management.memory;

import dagger.internal.Factory;

public enum MemoryUsageProvider_Factory implements Factory<MemoryUsageProvider> {
  INSTANCE;

  @Override
  public MemoryUsageProvider get() {
    return new MemoryUsageProvider();
  }

  public static Factory<MemoryUsageProvider> create() {
    return INSTANCE;
  }
}

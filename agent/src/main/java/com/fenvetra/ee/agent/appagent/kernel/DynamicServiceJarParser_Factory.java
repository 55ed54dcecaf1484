/*
 * Supplies DynamicServiceJarParser instances to Dagger through a single enum constant, creating a
 * new parser on every get call.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import dagger.internal.Factory;

public enum DynamicServiceJarParser_Factory implements Factory<DynamicServiceJarParser> {
  INSTANCE;

  @Override
  public DynamicServiceJarParser get() {
    return new DynamicServiceJarParser();
  }

  public static Factory<DynamicServiceJarParser> create() {
    return INSTANCE;
  }
}

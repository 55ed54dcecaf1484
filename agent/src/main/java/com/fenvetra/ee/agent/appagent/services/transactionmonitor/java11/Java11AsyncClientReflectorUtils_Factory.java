/*
 * Supplies Java11AsyncClientReflectorUtils through a single enum constant, and each get() call
 * creates a new, dependency-free instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import dagger.internal.Factory;

public enum Java11AsyncClientReflectorUtils_Factory implements Factory<Java11AsyncClientReflectorUtils> {
  INSTANCE;

  @Override
  public Java11AsyncClientReflectorUtils get() {
    return new Java11AsyncClientReflectorUtils();
  }

  public static Factory<Java11AsyncClientReflectorUtils> create() {
    return INSTANCE;
  }
}

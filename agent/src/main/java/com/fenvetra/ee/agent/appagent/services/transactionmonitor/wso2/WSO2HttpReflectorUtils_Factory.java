/*
 * Stateless enum singleton factory: each get call builds a new WSO2HttpReflectorUtils, and create
 * always returns the one INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import dagger.internal.Factory;

public enum WSO2HttpReflectorUtils_Factory implements Factory<WSO2HttpReflectorUtils> {
  INSTANCE;

  @Override
  public WSO2HttpReflectorUtils get() {
    return new WSO2HttpReflectorUtils();
  }

  public static Factory<WSO2HttpReflectorUtils> create() {
    return INSTANCE;
  }
}

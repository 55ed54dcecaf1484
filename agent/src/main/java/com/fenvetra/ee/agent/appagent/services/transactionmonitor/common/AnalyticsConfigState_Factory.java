/*
 * Enum singleton factory that builds a new AnalyticsConfigState on every get.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import dagger.internal.Factory;

public enum AnalyticsConfigState_Factory implements Factory<AnalyticsConfigState> {
  INSTANCE;

  @Override 
  public AnalyticsConfigState get() {  
    return new AnalyticsConfigState();
  }

  public static Factory<AnalyticsConfigState> create() {
    return INSTANCE;
  }
}

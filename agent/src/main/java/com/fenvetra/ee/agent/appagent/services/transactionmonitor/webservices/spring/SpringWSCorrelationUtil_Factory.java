/*
 * Dagger Factory held as a single enum constant; each get call builds a new
 * SpringWSCorrelationUtil through its no-argument constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.spring;

import dagger.internal.Factory;

public enum SpringWSCorrelationUtil_Factory implements Factory<SpringWSCorrelationUtil> {
  INSTANCE;

  @Override
  public SpringWSCorrelationUtil get() {
      return new SpringWSCorrelationUtil();
  }

  public static Factory<SpringWSCorrelationUtil> create() {
    return INSTANCE;
  }
}

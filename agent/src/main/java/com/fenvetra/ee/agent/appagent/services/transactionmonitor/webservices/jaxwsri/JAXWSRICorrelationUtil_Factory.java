/*
 * Single-value enum factory: create always returns INSTANCE, while each get call builds a new
 * JAXWSRICorrelationUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.jaxwsri;

import dagger.internal.Factory;

public enum JAXWSRICorrelationUtil_Factory implements Factory<JAXWSRICorrelationUtil> {
  INSTANCE;

  @Override
  public JAXWSRICorrelationUtil get() {
    return new JAXWSRICorrelationUtil();
  }

  public static Factory<JAXWSRICorrelationUtil> create() {
    return INSTANCE;
  }
}

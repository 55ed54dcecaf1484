/*
 * Supplies WebMethodsUtils through a single-element enum factory. create() always returns that one
 * factory, while each get() builds a new WebMethodsUtils.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.internal.Factory;

public enum WebMethodsUtils_Factory implements Factory<WebMethodsUtils> {
  INSTANCE;

  @Override
  public WebMethodsUtils get() {
    return new WebMethodsUtils();
  }

  public static Factory<WebMethodsUtils> create() {
    return INSTANCE;
  }
}

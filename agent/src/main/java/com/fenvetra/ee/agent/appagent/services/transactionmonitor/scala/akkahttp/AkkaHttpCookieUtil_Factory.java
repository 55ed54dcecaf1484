/*
 * Supplies AkkaHttpCookieUtil to Dagger through one enum constant, building a new object on each
 * get call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.internal.Factory;

public enum AkkaHttpCookieUtil_Factory implements Factory<AkkaHttpCookieUtil> {
  INSTANCE;

  @Override
  public AkkaHttpCookieUtil get() {
    return new AkkaHttpCookieUtil();
  }

  public static Factory<AkkaHttpCookieUtil> create() {
    return INSTANCE;
  }
}

/*
 * A Dagger factory whose single enum instance creates a new POJONamingSchemeParser on each get
 * call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming;

import dagger.internal.Factory;

public enum POJONamingSchemeParser_Factory implements Factory<POJONamingSchemeParser> {
  INSTANCE;

  @Override
  public POJONamingSchemeParser get() {
    return new POJONamingSchemeParser();
  }

  public static Factory<POJONamingSchemeParser> create() {
    return INSTANCE;
  }
}

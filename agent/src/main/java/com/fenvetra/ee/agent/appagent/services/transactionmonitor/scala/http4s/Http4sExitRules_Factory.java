/*
 * Stateless enum singleton factory whose get() builds a new Http4sExitRules, and with it a new
 * rule set, on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.http4s;

import dagger.internal.Factory;

public enum Http4sExitRules_Factory implements Factory<Http4sExitRules> {
  INSTANCE;

  @Override
  public Http4sExitRules get() {
    return new Http4sExitRules();
  }

  public static Factory<Http4sExitRules> create() {
    return INSTANCE;
  }
}

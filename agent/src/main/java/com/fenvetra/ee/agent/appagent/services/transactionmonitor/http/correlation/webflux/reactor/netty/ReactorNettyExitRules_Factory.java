/*
 * Supplies ReactorNettyExitRules through a single enum constant: get builds a new instance on
 * every call, and create always returns that same constant.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import dagger.internal.Factory;

public enum ReactorNettyExitRules_Factory implements Factory<ReactorNettyExitRules> {
  INSTANCE;

  @Override
  public ReactorNettyExitRules get() {
    return new ReactorNettyExitRules();
  }

  public static Factory<ReactorNettyExitRules> create() {
    return INSTANCE;
  }
}

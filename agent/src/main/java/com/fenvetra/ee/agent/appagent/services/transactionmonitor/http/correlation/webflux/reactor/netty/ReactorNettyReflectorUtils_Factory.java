/*
 * A single-constant enum that Dagger uses as a factory. Each get() builds a new
 * ReactorNettyReflectorUtils, and create() returns INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import dagger.internal.Factory;

public enum ReactorNettyReflectorUtils_Factory implements Factory<ReactorNettyReflectorUtils> {
  INSTANCE;

  @Override
  public ReactorNettyReflectorUtils get() {
    return new ReactorNettyReflectorUtils();
  }

  public static Factory<ReactorNettyReflectorUtils> create() {
    return INSTANCE;
  }
}

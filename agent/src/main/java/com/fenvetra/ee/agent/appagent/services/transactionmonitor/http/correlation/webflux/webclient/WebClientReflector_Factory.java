/*
 * Single-constant enum factory: get() builds a new WebClientReflector on every call, and create()
 * returns INSTANCE.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.webclient;

import dagger.internal.Factory;

public enum WebClientReflector_Factory implements Factory<WebClientReflector> {
  INSTANCE;

  @Override
  public WebClientReflector get() {
    return new WebClientReflector();
  }

  public static Factory<WebClientReflector> create() {
    return INSTANCE;
  }
}

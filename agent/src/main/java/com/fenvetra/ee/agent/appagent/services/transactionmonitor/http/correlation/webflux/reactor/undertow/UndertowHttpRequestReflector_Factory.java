/*
 * Supplies UndertowHttpRequestReflector through one shared enum instance whose get builds a new
 * reflector on every call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import dagger.internal.Factory;

public enum UndertowHttpRequestReflector_Factory implements Factory<UndertowHttpRequestReflector> {
  INSTANCE;

  @Override
  public UndertowHttpRequestReflector get() {  return new UndertowHttpRequestReflector();  }

  public static Factory<UndertowHttpRequestReflector> create() {  return INSTANCE;
  }
}

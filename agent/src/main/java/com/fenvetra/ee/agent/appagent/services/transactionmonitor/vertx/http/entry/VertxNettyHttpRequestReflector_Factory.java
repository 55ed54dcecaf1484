/*
 * Dagger factory that builds VertxNettyHttpRequestReflector from a VertxHttpReflectorUtils taken
 * from the supplied provider.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpReflectorUtils;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VertxNettyHttpRequestReflector_Factory implements Factory<VertxNettyHttpRequestReflector> {
  private final Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider;

  public VertxNettyHttpRequestReflector_Factory(
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    // Checked only when assertions are enabled.
    assert vertxHttpReflectorUtilsProvider != null;
    this.vertxHttpReflectorUtilsProvider = vertxHttpReflectorUtilsProvider;
  }

  @Override
  public VertxNettyHttpRequestReflector get() {
    // Each get() asks the provider again and constructs a new reflector; this factory does no
    // caching itself.
    return new VertxNettyHttpRequestReflector(vertxHttpReflectorUtilsProvider.get());
  }

  public static Factory<VertxNettyHttpRequestReflector> create(
      Provider<VertxHttpReflectorUtils> vertxHttpReflectorUtilsProvider) {
    return new VertxNettyHttpRequestReflector_Factory(vertxHttpReflectorUtilsProvider);
  }
}

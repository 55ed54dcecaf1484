/*
 * Dagger factory for ReactorNettyHttpRequestReflector. It keeps one provider for the utils
 * dependency, and each get call builds a new reflector from whatever that provider returns. create
 * only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReactorNettyHttpRequestReflector_Factory implements Factory<ReactorNettyHttpRequestReflector> {
  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  public ReactorNettyHttpRequestReflector_Factory(Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {  
    // The assert runs only when assertions are enabled. Otherwise a null provider is kept and
    // fails at the first get.
    assert reactorNettyReflectorUtilsProvider != null;
    this.reactorNettyReflectorUtilsProvider = reactorNettyReflectorUtilsProvider;
  }

  @Override
  public ReactorNettyHttpRequestReflector get() {  
    return new ReactorNettyHttpRequestReflector(reactorNettyReflectorUtilsProvider.get());
  }

  public static Factory<ReactorNettyHttpRequestReflector> create(Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {    
    return new ReactorNettyHttpRequestReflector_Factory(reactorNettyReflectorUtilsProvider);
  }
};

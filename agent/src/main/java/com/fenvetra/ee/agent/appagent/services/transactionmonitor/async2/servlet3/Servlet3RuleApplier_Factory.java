/*
 * Dagger-style factory whose get() builds a new Servlet3RuleApplier on every call. It pulls the
 * bytecode engine and the constructor args from their providers each time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Servlet3RuleApplier_Factory implements Factory<Servlet3RuleApplier> {
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<Servlet3ConstructorArgs> constructorArgsProvider;

  public Servlet3RuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider, Provider<Servlet3ConstructorArgs> constructorArgsProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, in get().
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert constructorArgsProvider != null;
    this.constructorArgsProvider = constructorArgsProvider;
  }

  @Override
  public Servlet3RuleApplier get() {
    // Both providers are called here rather than in the constructor, so the dependencies are
    // resolved at creation time.
    return new Servlet3RuleApplier(bciEngineProvider.get(), constructorArgsProvider.get());
  }

  public static Factory<Servlet3RuleApplier> create(Provider<IBCIEngineService> bciEngineProvider, Provider<Servlet3ConstructorArgs> constructorArgsProvider) {
    return new Servlet3RuleApplier_Factory(bciEngineProvider, constructorArgsProvider);
  }
}

/*
 * Builds ReactorNettyURIExtractor objects. Each get() takes a ReactorNettyReflectorUtils from the
 * provider and passes it to a new extractor. create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ReactorNettyURIExtractor_Factory implements Factory<ReactorNettyURIExtractor> {
  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  public ReactorNettyURIExtractor_Factory(Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    // The null check is an assert only, so when assertions are disabled a null provider is stored
    // and fails at the first get().
    assert reactorNettyReflectorUtilsProvider != null;
    this.reactorNettyReflectorUtilsProvider = reactorNettyReflectorUtilsProvider;
  }

  @Override
  public ReactorNettyURIExtractor get() {
    // The provider is called on every get(), so whether extractors share one utils object depends
    // on what the provider returns.
    return new ReactorNettyURIExtractor(reactorNettyReflectorUtilsProvider.get());
  }

  public static Factory<ReactorNettyURIExtractor> create(
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    return new ReactorNettyURIExtractor_Factory(reactorNettyReflectorUtilsProvider);
  }
}

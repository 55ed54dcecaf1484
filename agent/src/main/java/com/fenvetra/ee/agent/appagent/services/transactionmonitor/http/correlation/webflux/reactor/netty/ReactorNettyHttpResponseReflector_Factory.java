/*
 * Builds ReactorNettyHttpResponseReflector objects for Dagger in two steps. get() first takes a
 * ReactorNettyReflectorUtils from its provider and passes it to the constructor. It then hands the
 * new object to the members injector and returns it. create() is a static shortcut for the
 * constructor. Both dependencies are checked for null only by assert statements, so when
 * assertions are disabled a null is stored and only fails once get() uses it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.netty;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ReactorNettyHttpResponseReflector_Factory implements Factory<ReactorNettyHttpResponseReflector> {
  private final MembersInjector<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorMembersInjector;

  private final Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider;

  public ReactorNettyHttpResponseReflector_Factory(
      MembersInjector<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorMembersInjector,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    assert reactorNettyHttpResponseReflectorMembersInjector != null;
    this.reactorNettyHttpResponseReflectorMembersInjector = reactorNettyHttpResponseReflectorMembersInjector;
    assert reactorNettyReflectorUtilsProvider != null;
    this.reactorNettyReflectorUtilsProvider = reactorNettyReflectorUtilsProvider;
  }

  @Override
  public ReactorNettyHttpResponseReflector get() {
    // The object is fully built before the members injector runs, so any fields the injector sets
    // are still unset while the constructor executes.
    return MembersInjectors.injectMembers(
        reactorNettyHttpResponseReflectorMembersInjector,
        new ReactorNettyHttpResponseReflector(reactorNettyReflectorUtilsProvider.get()));
  }

  public static Factory<ReactorNettyHttpResponseReflector> create(
      MembersInjector<ReactorNettyHttpResponseReflector> reactorNettyHttpResponseReflectorMembersInjector,
      Provider<ReactorNettyReflectorUtils> reactorNettyReflectorUtilsProvider) {
    return new ReactorNettyHttpResponseReflector_Factory(
        reactorNettyHttpResponseReflectorMembersInjector, reactorNettyReflectorUtilsProvider);
  }
}

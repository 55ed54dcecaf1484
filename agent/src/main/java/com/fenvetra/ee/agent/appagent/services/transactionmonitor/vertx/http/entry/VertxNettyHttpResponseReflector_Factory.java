/*
 * Dagger factory that creates VertxNettyHttpResponseReflector with its no-argument constructor,
 * then lets the supplied members injector fill any injected members.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.entry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class VertxNettyHttpResponseReflector_Factory implements Factory<VertxNettyHttpResponseReflector> {
  private final MembersInjector<VertxNettyHttpResponseReflector>
      vertxNettyHttpResponseReflectorMembersInjector;

  public VertxNettyHttpResponseReflector_Factory(
      MembersInjector<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorMembersInjector) {
      // Runs only when assertions are enabled.
      assert vertxNettyHttpResponseReflectorMembersInjector != null;
    this.vertxNettyHttpResponseReflectorMembersInjector =
        vertxNettyHttpResponseReflectorMembersInjector;
  }

  @Override
  public VertxNettyHttpResponseReflector get() {
    // The constructor, including its getLogger call, runs before member injection, and each get()
    // yields a new instance.
    return MembersInjectors.injectMembers(
        vertxNettyHttpResponseReflectorMembersInjector, new VertxNettyHttpResponseReflector());
  }

  public static Factory<VertxNettyHttpResponseReflector> create(
      MembersInjector<VertxNettyHttpResponseReflector> vertxNettyHttpResponseReflectorMembersInjector) {
    return new VertxNettyHttpResponseReflector_Factory(vertxNettyHttpResponseReflectorMembersInjector);
  }
}

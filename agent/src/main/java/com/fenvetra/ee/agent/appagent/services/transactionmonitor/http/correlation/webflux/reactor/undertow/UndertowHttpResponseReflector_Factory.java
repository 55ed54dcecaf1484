/*
 * Builds UndertowHttpResponseReflector instances for the injection framework. It creates a
 * reflector with the no-argument constructor and then applies the stored members injector to it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.webflux.reactor.undertow;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class UndertowHttpResponseReflector_Factory implements Factory<UndertowHttpResponseReflector> {
    private final MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector;

    public UndertowHttpResponseReflector_Factory(
        MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector) {  
    // Checked only when assertions are enabled; otherwise a null injector is stored and fails
    // later, inside get.
    assert undertowHttpResponseReflectorMembersInjector != null;    this.undertowHttpResponseReflectorMembersInjector = undertowHttpResponseReflectorMembersInjector;

  }

  @Override
  public UndertowHttpResponseReflector get() {
  // A new reflector on every call, with member injection applied before it is returned; get caches
  // nothing.
  return MembersInjectors.injectMembers(undertowHttpResponseReflectorMembersInjector, new UndertowHttpResponseReflector());  }

  public static Factory<UndertowHttpResponseReflector> create(
    MembersInjector<UndertowHttpResponseReflector> undertowHttpResponseReflectorMembersInjector) {  return new UndertowHttpResponseReflector_Factory(undertowHttpResponseReflectorMembersInjector);
  }
}

/*
 * Supplies AkkaHttpResponseReflector instances through Dagger's Factory interface. get() fetches
 * an AkkaHttpCookieUtil from the stored provider, constructs the reflector with it and runs it
 * through the members injector. create() wraps the injector and provider in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpResponseReflector_Factory implements Factory<AkkaHttpResponseReflector> {
  private final MembersInjector<AkkaHttpResponseReflector> akkaHttpResponseReflectorMembersInjector;

  private final Provider<AkkaHttpCookieUtil> akkaHttpCookieUtilProvider;

  public AkkaHttpResponseReflector_Factory(
      MembersInjector<AkkaHttpResponseReflector> akkaHttpResponseReflectorMembersInjector,
      Provider<AkkaHttpCookieUtil> akkaHttpCookieUtilProvider) {
    // These null checks run only when assertions are enabled.
    assert akkaHttpResponseReflectorMembersInjector != null;
    this.akkaHttpResponseReflectorMembersInjector = akkaHttpResponseReflectorMembersInjector;
    assert akkaHttpCookieUtilProvider != null;
    this.akkaHttpCookieUtilProvider = akkaHttpCookieUtilProvider;
  }

  @Override
  public AkkaHttpResponseReflector get() {
    // The provider is called on every get(), and a new reflector is built each time.
    return MembersInjectors.injectMembers(
        akkaHttpResponseReflectorMembersInjector,
        new AkkaHttpResponseReflector(akkaHttpCookieUtilProvider.get()));
  }

  /**
   * Static entry point that only stores its arguments; the provider is not called until get()
   * runs.
   */
  public static Factory<AkkaHttpResponseReflector> create(
      MembersInjector<AkkaHttpResponseReflector> akkaHttpResponseReflectorMembersInjector,
      Provider<AkkaHttpCookieUtil> akkaHttpCookieUtilProvider) {
    return new AkkaHttpResponseReflector_Factory(
        akkaHttpResponseReflectorMembersInjector, akkaHttpCookieUtilProvider);
  }
}

/*
 * Dagger factory that creates WebMethodsHttpResponseReflector instances with the no-argument
 * constructor. It then runs the supplied members injector, which the constructor asserts is
 * non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class WebMethodsHttpResponseReflector_Factory implements Factory<WebMethodsHttpResponseReflector> {
  private final MembersInjector<WebMethodsHttpResponseReflector> webMethodsHttpResponseReflectorMembersInjector;

  public WebMethodsHttpResponseReflector_Factory(
      MembersInjector<WebMethodsHttpResponseReflector> webMethodsHttpResponseReflectorMembersInjector) {
    assert webMethodsHttpResponseReflectorMembersInjector != null;
    this.webMethodsHttpResponseReflectorMembersInjector = webMethodsHttpResponseReflectorMembersInjector;
  }

  @Override
  public WebMethodsHttpResponseReflector get() {
    // A new reflector is constructed on every call; any single-instance scoping happens outside
    // this factory.
    return MembersInjectors.injectMembers(
        webMethodsHttpResponseReflectorMembersInjector, new WebMethodsHttpResponseReflector());
  }

  public static Factory<WebMethodsHttpResponseReflector> create(
      MembersInjector<WebMethodsHttpResponseReflector> webMethodsHttpResponseReflectorMembersInjector) {
    return new WebMethodsHttpResponseReflector_Factory(webMethodsHttpResponseReflectorMembersInjector);
  }
}

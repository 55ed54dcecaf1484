/*
 * Dagger factory that creates WebMethodsHttpRequestReflector instances with the no-argument
 * constructor. It then applies the supplied members injector, which the constructor asserts is
 * non-null.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.wm;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class WebMethodsHttpRequestReflector_Factory implements Factory<WebMethodsHttpRequestReflector> {
  private final MembersInjector<WebMethodsHttpRequestReflector> webMethodsHttpRequestReflectorMembersInjector;

  public WebMethodsHttpRequestReflector_Factory(
      MembersInjector<WebMethodsHttpRequestReflector> webMethodsHttpRequestReflectorMembersInjector) {
    assert webMethodsHttpRequestReflectorMembersInjector != null;
    this.webMethodsHttpRequestReflectorMembersInjector = webMethodsHttpRequestReflectorMembersInjector;
  }

  @Override
  public WebMethodsHttpRequestReflector get() {
    // Builds a new reflector on every call; scoping to one instance is not done here.
    return MembersInjectors.injectMembers(
        webMethodsHttpRequestReflectorMembersInjector, new WebMethodsHttpRequestReflector());
  }

  public static Factory<WebMethodsHttpRequestReflector> create(
      MembersInjector<WebMethodsHttpRequestReflector> webMethodsHttpRequestReflectorMembersInjector) {
    return new WebMethodsHttpRequestReflector_Factory(webMethodsHttpRequestReflectorMembersInjector);
  }
}

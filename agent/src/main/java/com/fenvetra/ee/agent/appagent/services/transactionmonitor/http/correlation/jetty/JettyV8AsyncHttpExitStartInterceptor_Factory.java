/*
 * Dagger Factory that builds JettyV8AsyncHttpExitStartInterceptor. get() takes ATEPConstructorArgs
 * from the provider, runs the constructor, then passes the new instance through the members
 * injector. The code here caches nothing, so each get() call builds a new object. create() is the
 * static way to wire the two collaborators into a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV8AsyncHttpExitStartInterceptor_Factory implements Factory<JettyV8AsyncHttpExitStartInterceptor> {
  private final MembersInjector<JettyV8AsyncHttpExitStartInterceptor> jettyV8AsyncHttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public JettyV8AsyncHttpExitStartInterceptor_Factory(
      MembersInjector<JettyV8AsyncHttpExitStartInterceptor> jettyV8AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts reject nulls only when the JVM runs with assertions enabled. Without them a
    // null is stored as is and fails later, inside get().
    assert jettyV8AsyncHttpExitStartInterceptorMembersInjector != null;
    this.jettyV8AsyncHttpExitStartInterceptorMembersInjector = jettyV8AsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public JettyV8AsyncHttpExitStartInterceptor get() {
    // Constructor injection happens before member injection, so any injected fields are set only
    // after the constructor has finished.
    return MembersInjectors.injectMembers(
        jettyV8AsyncHttpExitStartInterceptorMembersInjector,
        new JettyV8AsyncHttpExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<JettyV8AsyncHttpExitStartInterceptor> create(
      MembersInjector<JettyV8AsyncHttpExitStartInterceptor> jettyV8AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new JettyV8AsyncHttpExitStartInterceptor_Factory(
        jettyV8AsyncHttpExitStartInterceptorMembersInjector, argsProvider);
  }
}

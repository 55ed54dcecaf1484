/*
 * Builds JettyV9AsyncHttpExitStartInterceptor for Dagger from a single ATEPConstructorArgs
 * provider, then runs the members injector on the new object. create() is a static wrapper around
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.jetty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JettyV9AsyncHttpExitStartInterceptor_Factory
    implements Factory<JettyV9AsyncHttpExitStartInterceptor> {
  private final MembersInjector<JettyV9AsyncHttpExitStartInterceptor>
      jettyV9AsyncHttpExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public JettyV9AsyncHttpExitStartInterceptor_Factory(
      MembersInjector<JettyV9AsyncHttpExitStartInterceptor>
          jettyV9AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts run only with JVM assertions enabled; otherwise a null argument is kept and
    // fails later, in get().
    assert jettyV9AsyncHttpExitStartInterceptorMembersInjector != null;
    this.jettyV9AsyncHttpExitStartInterceptorMembersInjector =
        jettyV9AsyncHttpExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public JettyV9AsyncHttpExitStartInterceptor get() {
    // Each call constructs a new interceptor and asks the provider again; this factory holds no
    // instance of its own.
    return MembersInjectors.injectMembers(
        jettyV9AsyncHttpExitStartInterceptorMembersInjector,
        new JettyV9AsyncHttpExitStartInterceptor(argsProvider.get()));
  }

  /**
   * Returns the factory typed as the Factory interface, with the arguments passed through in the
   * same order.
   */
  public static Factory<JettyV9AsyncHttpExitStartInterceptor> create(
      MembersInjector<JettyV9AsyncHttpExitStartInterceptor>
          jettyV9AsyncHttpExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new JettyV9AsyncHttpExitStartInterceptor_Factory(
        jettyV9AsyncHttpExitStartInterceptorMembersInjector, argsProvider);
  }
}

/*
 * Builds Java11AsyncClientExitStartInterceptor objects for Dagger injection. Each get() takes one
 * ATEPConstructorArgs from the stored provider and hands it to the interceptor constructor. It
 * then applies the members injector to the result. create is a static shorthand for the
 * constructor, and nothing is cached between calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.java11;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Java11AsyncClientExitStartInterceptor_Factory implements Factory<Java11AsyncClientExitStartInterceptor> {
  private final MembersInjector<Java11AsyncClientExitStartInterceptor>
      java11AsyncClientExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * Both arguments are checked only by assert, so with assertions disabled a null provider is
   * accepted here and fails later inside get().
   */
  public Java11AsyncClientExitStartInterceptor_Factory(
      MembersInjector<Java11AsyncClientExitStartInterceptor>
          java11AsyncClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    assert java11AsyncClientExitStartInterceptorMembersInjector != null;
    this.java11AsyncClientExitStartInterceptorMembersInjector =
        java11AsyncClientExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public Java11AsyncClientExitStartInterceptor get() {
    // Constructor injection happens first and member injection second, so fields set by the
    // members injector are not yet available inside the interceptor constructor.
    return MembersInjectors.injectMembers(
        java11AsyncClientExitStartInterceptorMembersInjector,
        new Java11AsyncClientExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<Java11AsyncClientExitStartInterceptor> create(
      MembersInjector<Java11AsyncClientExitStartInterceptor>
          java11AsyncClientExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new Java11AsyncClientExitStartInterceptor_Factory(
        java11AsyncClientExitStartInterceptorMembersInjector, argsProvider);
  }
}

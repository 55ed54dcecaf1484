/*
 * Builds Datastax4AsyncExitStartInterceptor instances for Dagger. get() takes an
 * ATEPConstructorArgs from the provider and constructs a new interceptor with it. It then runs the
 * members injector on that instance before returning it. create() is a static shortcut to the
 * constructor, and every get() call yields a fresh object.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Datastax4AsyncExitStartInterceptor_Factory implements Factory<Datastax4AsyncExitStartInterceptor> {
  private final MembersInjector<Datastax4AsyncExitStartInterceptor>
      datastax4AsyncExitStartInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public Datastax4AsyncExitStartInterceptor_Factory(
      MembersInjector<Datastax4AsyncExitStartInterceptor>
          datastax4AsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These asserts run only when the JVM has assertions enabled. Without them, a null injector or
    // provider is stored as is and only fails later, inside get().
    assert datastax4AsyncExitStartInterceptorMembersInjector != null;
    this.datastax4AsyncExitStartInterceptorMembersInjector =
        datastax4AsyncExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public Datastax4AsyncExitStartInterceptor get() {
    return MembersInjectors.injectMembers(
        datastax4AsyncExitStartInterceptorMembersInjector,
        new Datastax4AsyncExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<Datastax4AsyncExitStartInterceptor> create(
      MembersInjector<Datastax4AsyncExitStartInterceptor>
          datastax4AsyncExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new Datastax4AsyncExitStartInterceptor_Factory(
        datastax4AsyncExitStartInterceptorMembersInjector, argsProvider);
  }
}

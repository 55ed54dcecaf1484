/*
 * Builds Axis2ServiceInterceptor instances for Dagger. get() takes the args object from its
 * provider, passes it to the constructor, then applies the members injector to the new instance
 * before returning it. The class itself carries no caching, so sharing depends on the @Singleton
 * scope applied elsewhere in the graph. The asserts only check for nulls when JVM assertions are
 * enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.axis2;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Axis2ServiceInterceptor_Factory implements Factory<Axis2ServiceInterceptor> {
  private final MembersInjector<Axis2ServiceInterceptor> axis2ServiceInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  public Axis2ServiceInterceptor_Factory(
      MembersInjector<Axis2ServiceInterceptor> axis2ServiceInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    assert axis2ServiceInterceptorMembersInjector != null;
    this.axis2ServiceInterceptorMembersInjector = axis2ServiceInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public Axis2ServiceInterceptor get() {
    return MembersInjectors.injectMembers(
        axis2ServiceInterceptorMembersInjector, new Axis2ServiceInterceptor(argsProvider.get()));
  }

  public static Factory<Axis2ServiceInterceptor> create(
      MembersInjector<Axis2ServiceInterceptor> axis2ServiceInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new Axis2ServiceInterceptor_Factory(axis2ServiceInterceptorMembersInjector, argsProvider);
  }
}

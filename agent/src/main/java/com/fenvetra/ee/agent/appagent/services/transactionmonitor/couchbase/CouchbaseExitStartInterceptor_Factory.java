/*
 * Builds CouchbaseExitStartInterceptor instances for Dagger: create wraps a members injector and a
 * provider of constructor arguments, and each get call produces a fresh interceptor from them.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CouchbaseExitStartInterceptor_Factory implements Factory<CouchbaseExitStartInterceptor> {
  private final MembersInjector<CouchbaseExitStartInterceptor> couchbaseExitStartInterceptorMembersInjector;
  private final Provider<ATEPConstructorArgs> argsProvider;

  public CouchbaseExitStartInterceptor_Factory(
      MembersInjector<CouchbaseExitStartInterceptor> couchbaseExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    // These null checks are asserts, so they fire only when the JVM runs with assertions enabled.
    assert couchbaseExitStartInterceptorMembersInjector != null;
    this.couchbaseExitStartInterceptorMembersInjector = couchbaseExitStartInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public CouchbaseExitStartInterceptor get() {
    // The constructor runs first with a new args object from the provider; the members injector
    // then fills the injectable fields and methods on that same instance, which is returned.
    return MembersInjectors.injectMembers(
        couchbaseExitStartInterceptorMembersInjector,
        new CouchbaseExitStartInterceptor(argsProvider.get()));
  }

  public static Factory<CouchbaseExitStartInterceptor> create(
      MembersInjector<CouchbaseExitStartInterceptor> couchbaseExitStartInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new CouchbaseExitStartInterceptor_Factory(
        couchbaseExitStartInterceptorMembersInjector, argsProvider);
  }
}

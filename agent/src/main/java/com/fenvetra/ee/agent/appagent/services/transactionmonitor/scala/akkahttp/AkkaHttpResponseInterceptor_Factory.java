/*
 * Supplies AkkaHttpResponseInterceptor instances through Dagger's Factory interface. It holds a
 * members injector and two providers; get() asks each provider for its dependency, constructs the
 * interceptor with them and runs it through the members injector. create() wraps the three
 * arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpResponseInterceptor_Factory implements Factory<AkkaHttpResponseInterceptor> {
  private final MembersInjector<AkkaHttpResponseInterceptor> akkaHttpResponseInterceptorMembersInjector;

  /**
   * Asked once per get() call, so whatever scope this provider has decides whether the interceptor
   * gets a shared ThreadLocalManager.
   */
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * Same as above: each get() call fetches the reflector from this provider again.
   */
  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

  public AkkaHttpResponseInterceptor_Factory(
      MembersInjector<AkkaHttpResponseInterceptor> akkaHttpResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider) {
    // These null checks run only when assertions are enabled.
    assert akkaHttpResponseInterceptorMembersInjector != null;
    this.akkaHttpResponseInterceptorMembersInjector = akkaHttpResponseInterceptorMembersInjector;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert akkaHttpResponseReflectorProvider != null;
    this.akkaHttpResponseReflectorProvider = akkaHttpResponseReflectorProvider;
  }

  @Override
  public AkkaHttpResponseInterceptor get() {
    // The providers are called in constructor-argument order, thread-local manager first, then the
    // reflector, before members are injected.
    return MembersInjectors.injectMembers(
        akkaHttpResponseInterceptorMembersInjector,
        new AkkaHttpResponseInterceptor(
            threadLocalManagerProvider.get(), akkaHttpResponseReflectorProvider.get()));
  }

  /**
   * Static entry point that only stores its arguments; no provider is called until get() runs.
   */
  public static Factory<AkkaHttpResponseInterceptor> create(
      MembersInjector<AkkaHttpResponseInterceptor> akkaHttpResponseInterceptorMembersInjector,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider) {
    return new AkkaHttpResponseInterceptor_Factory(
        akkaHttpResponseInterceptorMembersInjector,
        threadLocalManagerProvider,
        akkaHttpResponseReflectorProvider);
  }
}

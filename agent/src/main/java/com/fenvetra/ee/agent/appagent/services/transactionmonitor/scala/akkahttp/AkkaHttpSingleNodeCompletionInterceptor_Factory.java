/*
 * A Dagger factory for AkkaHttpSingleNodeCompletionInterceptor. create wraps one members injector
 * and four providers. Each get call draws one value from every provider in constructor-parameter
 * order, builds a new interceptor with them, and passes it through the members injector before
 * returning it. No instance is cached here, so each get call builds a fresh interceptor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpSingleNodeCompletionInterceptor_Factory implements Factory<AkkaHttpSingleNodeCompletionInterceptor> {
  /**
   * This runs on each object that get builds, after construction, to perform any member injection
   * the class declares.
   */
  private final MembersInjector<AkkaHttpSingleNodeCompletionInterceptor>
      akkaHttpSingleNodeCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  /**
   * The constructor only stores its arguments. Dependencies are not resolved until get is called.
   */
  public AkkaHttpSingleNodeCompletionInterceptor_Factory(
      MembersInjector<AkkaHttpSingleNodeCompletionInterceptor>
          akkaHttpSingleNodeCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks run only when the JVM has assertions enabled. Otherwise a null provider
    // fails later, at the first get call.
    assert akkaHttpSingleNodeCompletionInterceptorMembersInjector != null;
    this.akkaHttpSingleNodeCompletionInterceptorMembersInjector =
        akkaHttpSingleNodeCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert akkaHttpResponseReflectorProvider != null;
    this.akkaHttpResponseReflectorProvider = akkaHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public AkkaHttpSingleNodeCompletionInterceptor get() {
    // The provider order must match the interceptor's constructor: payload context map,
    // transaction util, response reflector, thread-local manager. Swapping two same-typed
    // providers would not be caught by the compiler, although here all four types differ.
    return MembersInjectors.injectMembers(
        akkaHttpSingleNodeCompletionInterceptorMembersInjector,
        new AkkaHttpSingleNodeCompletionInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            akkaHttpResponseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * A static entry point that passes its arguments straight to the constructor, in the same order.
   */
  public static Factory<AkkaHttpSingleNodeCompletionInterceptor> create(
      MembersInjector<AkkaHttpSingleNodeCompletionInterceptor>
          akkaHttpSingleNodeCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new AkkaHttpSingleNodeCompletionInterceptor_Factory(
        akkaHttpSingleNodeCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        akkaHttpResponseReflectorProvider,
        threadLocalManagerProvider);
  }
}

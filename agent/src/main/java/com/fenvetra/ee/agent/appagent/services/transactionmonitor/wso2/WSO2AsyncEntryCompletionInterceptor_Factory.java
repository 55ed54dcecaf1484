/*
 * Dagger factory that builds a WSO2AsyncEntryCompletionInterceptor on demand. It holds one
 * Provider for each constructor dependency and a MembersInjector. Each get() call takes a fresh
 * value from all four providers, constructs a new interceptor and passes it through the members
 * injector before returning it. The factory itself keeps no instance, so any reuse of one
 * interceptor has to come from whatever wraps this factory. Instances come from the static create
 * method or the constructor, which take the same arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WSO2AsyncEntryCompletionInterceptor_Factory implements Factory<WSO2AsyncEntryCompletionInterceptor> {
  private final MembersInjector<WSO2AsyncEntryCompletionInterceptor> wSO2AsyncEntryCompletionInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<NettyV4HttpResponseReflector> responseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public WSO2AsyncEntryCompletionInterceptor_Factory(
      MembersInjector<WSO2AsyncEntryCompletionInterceptor>
          wSO2AsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyV4HttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These null checks are Java assert statements, so they run only when the JVM has assertions
    // enabled; without them a null provider shows up later as a NullPointerException in get().
    assert wSO2AsyncEntryCompletionInterceptorMembersInjector != null;
    this.wSO2AsyncEntryCompletionInterceptorMembersInjector =
        wSO2AsyncEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  /**
   * Dependencies are resolved at call time, not when the factory is created, so a provider that
   * returns a new object each time produces a new set of dependencies for each interceptor.
   */
  @Override
  public WSO2AsyncEntryCompletionInterceptor get() {
    return MembersInjectors.injectMembers(
        wSO2AsyncEntryCompletionInterceptorMembersInjector,
        new WSO2AsyncEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            responseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Same as calling the constructor directly, but the return type is Factory, so callers only see
   * the interface.
   */
  public static Factory<WSO2AsyncEntryCompletionInterceptor> create(
      MembersInjector<WSO2AsyncEntryCompletionInterceptor>
          wSO2AsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyV4HttpResponseReflector> responseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    return new WSO2AsyncEntryCompletionInterceptor_Factory(
        wSO2AsyncEntryCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        responseReflectorProvider,
        threadLocalManagerProvider);
  }
}

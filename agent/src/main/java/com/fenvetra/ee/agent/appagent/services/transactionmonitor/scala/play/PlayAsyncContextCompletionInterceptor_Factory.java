/*
 * Builds PlayAsyncContextCompletionInterceptor instances for Dagger. It reads four providers,
 * constructs the interceptor with those values in constructor order, and runs the member injector
 * on the result. The class keeps only references to the injector and providers, so each get() call
 * produces a new instance and pulls fresh values from the providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.play;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyHttpResponseReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, whose get() is how this class hands out interceptors.
 */
public final class PlayAsyncContextCompletionInterceptor_Factory
  implements Factory<PlayAsyncContextCompletionInterceptor>
{
  /**
   * Runs after construction, so field or method injection declared on the interceptor or its base
   * class is applied before the instance is returned.
   */
  private final MembersInjector<PlayAsyncContextCompletionInterceptor> playAsyncContextCompletionInterceptorMembersInjector;
  /**
   * The order of these fields mirrors the interceptor constructor: payload map, transaction util,
   * response reflector, thread-local manager.
   */
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  
  public PlayAsyncContextCompletionInterceptor_Factory(MembersInjector<PlayAsyncContextCompletionInterceptor> playAsyncContextCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    // These null checks are Java assert statements, so they run only when assertions are enabled.
    assert (playAsyncContextCompletionInterceptorMembersInjector != null);
    this.playAsyncContextCompletionInterceptorMembersInjector = playAsyncContextCompletionInterceptorMembersInjector;
    assert (asyncPayloadContextMapProvider != null);
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert (transactionUtilProvider != null);
    this.transactionUtilProvider = transactionUtilProvider;
    assert (nettyResponseReflectorProvider != null);
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert (threadLocalManagerProvider != null);
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }
  
  @Override
  public PlayAsyncContextCompletionInterceptor get()
  {
    // A provider that throws stops construction, so no partly built interceptor escapes.
    return MembersInjectors.injectMembers(this.playAsyncContextCompletionInterceptorMembersInjector, new PlayAsyncContextCompletionInterceptor(this.asyncPayloadContextMapProvider.get(), this.transactionUtilProvider.get(), this.nettyResponseReflectorProvider.get(), this.threadLocalManagerProvider.get()));
  }
  
  /**
   * Static entry point equivalent to the public constructor; both take the same five arguments in
   * the same order.
   */
  public static Factory<PlayAsyncContextCompletionInterceptor> create(MembersInjector<PlayAsyncContextCompletionInterceptor> playAsyncContextCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider)
  {
    return new PlayAsyncContextCompletionInterceptor_Factory(playAsyncContextCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, nettyResponseReflectorProvider, threadLocalManagerProvider);
  }
}

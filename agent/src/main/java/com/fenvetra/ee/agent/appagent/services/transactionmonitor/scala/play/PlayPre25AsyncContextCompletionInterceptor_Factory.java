/*
 * Builds PlayPre25AsyncContextCompletionInterceptor instances for the Dagger graph. The
 * constructor stores a members injector plus providers for the payload context map, the
 * transaction utility, the Netty response reflector and the thread-local manager. Each get call
 * asks every provider for a value, in that order, and hands the values to the interceptor
 * constructor, which forwards them to its superclass. The members injector is then applied to the
 * new object before it is returned.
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

public final class PlayPre25AsyncContextCompletionInterceptor_Factory implements Factory<PlayPre25AsyncContextCompletionInterceptor> {
  /**
   * Performs post-construction injection of the interceptor's fields or methods. It is invoked
   * after the constructor, so the constructor cannot rely on anything it sets.
   */
  private final MembersInjector<PlayPre25AsyncContextCompletionInterceptor> playPre25AsyncContextCompletionInterceptorMembersInjector;
  /**
   * Provider order here mirrors the interceptor constructor's parameter order. Adding or
   * reordering a constructor dependency means changing these fields, the constructor, get and
   * create together.
   */
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public PlayPre25AsyncContextCompletionInterceptor_Factory(
      MembersInjector<PlayPre25AsyncContextCompletionInterceptor> playPre25AsyncContextCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    // Enforced only when assertions are enabled. Otherwise a null provider is kept and surfaces as
    // a NullPointerException when get first dereferences it.
    assert playPre25AsyncContextCompletionInterceptorMembersInjector != null;
    this.playPre25AsyncContextCompletionInterceptorMembersInjector = playPre25AsyncContextCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert nettyResponseReflectorProvider != null;
    this.nettyResponseReflectorProvider = nettyResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public PlayPre25AsyncContextCompletionInterceptor get() {
    // No caching happens here. Each call creates a fresh interceptor and re-queries all four
    // providers, so a single shared instance must be ensured by whatever calls this factory.
    return MembersInjectors.injectMembers(
        playPre25AsyncContextCompletionInterceptorMembersInjector,
        new PlayPre25AsyncContextCompletionInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            nettyResponseReflectorProvider.get(),
            threadLocalManagerProvider.get()));
  }

  /**
   * Convenience entry point that returns the same factory the public constructor would build from
   * these arguments.
   */
  public static Factory<PlayPre25AsyncContextCompletionInterceptor> create(
      MembersInjector<PlayPre25AsyncContextCompletionInterceptor> playPre25AsyncContextCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyHttpResponseReflector> nettyResponseReflectorProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {  
    return new PlayPre25AsyncContextCompletionInterceptor_Factory(
        playPre25AsyncContextCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        nettyResponseReflectorProvider,
        threadLocalManagerProvider);
  }
}

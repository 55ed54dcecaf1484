/*
 * Builds NettyV4AsyncEntryCompletionInterceptor instances for Dagger. It holds one Provider per
 * constructor dependency plus a MembersInjector. get() pulls a value from every provider, calls
 * the constructor in its parameter order, then runs member injection on the new object before
 * returning it. The static create method wires the providers in, and the constructor only stores
 * them. Every call to get() builds a new instance, so single-instance behaviour depends on how
 * this factory is used.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4AsyncEntryCompletionInterceptor_Factory implements Factory<NettyV4AsyncEntryCompletionInterceptor> {
  /**
   * Applied in get() after construction, so any injected fields are set only once the constructor
   * has finished.
   */
  private final MembersInjector<NettyV4AsyncEntryCompletionInterceptor> nettyV4AsyncEntryCompletionInterceptorMembersInjector;

  /**
   * Providers are stored here, not resolved; each is asked for a value only when get() runs, which
   * defers creating dependencies until an instance is requested.
   */
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  public NettyV4AsyncEntryCompletionInterceptor_Factory(
      MembersInjector<NettyV4AsyncEntryCompletionInterceptor>
          nettyV4AsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // These asserts run only when the JVM has assertions enabled; without them a null provider is
    // stored and only fails, with a NullPointerException, when get() calls it.
    assert nettyV4AsyncEntryCompletionInterceptorMembersInjector != null;
    this.nettyV4AsyncEntryCompletionInterceptorMembersInjector = nettyV4AsyncEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert nettyV4HttpResponseReflectorProvider != null;
    this.nettyV4HttpResponseReflectorProvider = nettyV4HttpResponseReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
  }

  @Override
  public NettyV4AsyncEntryCompletionInterceptor get() {
    // Provider values are fetched in the exact order of the interceptor's constructor parameters,
    // so adding or reordering a constructor parameter means matching changes here, in the fields
    // and in both parameter lists of this class.
    return MembersInjectors.injectMembers(
        nettyV4AsyncEntryCompletionInterceptorMembersInjector,
        new NettyV4AsyncEntryCompletionInterceptor(
            asyncPayloadContextMapProvider.get(),
            asyncTransactionUtilProvider.get(),
            nettyV4HttpResponseReflectorProvider.get(),
            nettyV4UtilsProvider.get(),
            argsProvider.get(),
            nettyConfigurationProvider.get(),
            threadLocalManagerProvider.get()));
  }

  public static Factory<NettyV4AsyncEntryCompletionInterceptor> create(
      MembersInjector<NettyV4AsyncEntryCompletionInterceptor>
          nettyV4AsyncEntryCompletionInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider) {
    // Only forwards its arguments to the constructor and returns the result typed as Factory, so
    // callers depend on the interface rather than this class.
    return new NettyV4AsyncEntryCompletionInterceptor_Factory(
        nettyV4AsyncEntryCompletionInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        asyncTransactionUtilProvider,
        nettyV4HttpResponseReflectorProvider,
        nettyV4UtilsProvider,
        argsProvider,
        nettyConfigurationProvider,
        threadLocalManagerProvider);
  }
}

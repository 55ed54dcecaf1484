/*
 * Dagger factory for `NettyV4AsyncEntryCompletionErrorInterceptor`. It stores a members injector
 * and five providers that match the interceptor constructor's parameters. Each `get` reads every
 * provider once, builds a new interceptor, applies member injection, and returns it. `create`
 * wraps the same arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4AsyncEntryCompletionErrorInterceptor_Factory
    implements Factory<NettyV4AsyncEntryCompletionErrorInterceptor> {
  /**
   * Runs on each newly built interceptor, after the constructor, inside `get`.
   */
  private final MembersInjector<NettyV4AsyncEntryCompletionErrorInterceptor>
      nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector;

  /**
   * Each provider below is called exactly once per `get`, in the order the interceptor constructor
   * takes its arguments.
   */
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  /**
   * The interceptor reads only its transaction monitor from these args.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * Keep this parameter order the same as in `create`, which forwards its arguments positionally.
   */
  public NettyV4AsyncEntryCompletionErrorInterceptor_Factory(
      MembersInjector<NettyV4AsyncEntryCompletionErrorInterceptor>
          nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    // Assertions catch a null argument only when they are enabled at runtime.
    assert nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector != null;
    this.nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector =
        nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public NettyV4AsyncEntryCompletionErrorInterceptor get() {
    // No instance is cached here, so each call to `get` returns a separate object.
    return MembersInjectors.injectMembers(
        nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector,
        new NettyV4AsyncEntryCompletionErrorInterceptor(
            asyncPayloadContextMapProvider.get(),
            transactionUtilProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyConfigurationProvider.get(),
            argsProvider.get()));
  }

  /**
   * Adds nothing beyond calling the constructor.
   */
  public static Factory<NettyV4AsyncEntryCompletionErrorInterceptor> create(
      MembersInjector<NettyV4AsyncEntryCompletionErrorInterceptor>
          nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<ATEPConstructorArgs> argsProvider) {
    return new NettyV4AsyncEntryCompletionErrorInterceptor_Factory(
        nettyV4AsyncEntryCompletionErrorInterceptorMembersInjector,
        asyncPayloadContextMapProvider,
        transactionUtilProvider,
        nettyV4UtilsProvider,
        nettyConfigurationProvider,
        argsProvider);
  }
}

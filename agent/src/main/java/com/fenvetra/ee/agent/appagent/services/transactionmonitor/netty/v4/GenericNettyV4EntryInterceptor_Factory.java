/*
 * Builds `GenericNettyV4EntryInterceptor` instances through Dagger's `Factory` contract. It holds
 * one members injector and twelve providers, one for each constructor argument. On each `get` it
 * pulls one value from every provider and calls the constructor with them. It then applies member
 * injection to the new object and returns it. `create` is a static shortcut that passes every
 * argument straight to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * `get` creates a new interceptor on every call; this class keeps no instance between calls.
 */
public final class GenericNettyV4EntryInterceptor_Factory implements Factory<GenericNettyV4EntryInterceptor> {
  /**
   * Applied to each new interceptor after construction, through `MembersInjectors.injectMembers`.
   */
  private final MembersInjector<GenericNettyV4EntryInterceptor>
      genericNettyV4EntryInterceptorMembersInjector;

  /**
   * This provider and the eleven below are each read once per `get` call, in constructor-argument
   * order.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<AsyncConfiguration> asyncConfigurationProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  private final Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider;

  private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;

  private final Provider<NettyV4Utils> nettyV4UtilsProvider;

  private final Provider<NettyV4Version> nettyV4VersionProvider;

  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * The parameter order must match both the interceptor constructor and `create`, because `create`
   * passes its arguments through in this order.
   */
  public GenericNettyV4EntryInterceptor_Factory(
      MembersInjector<GenericNettyV4EntryInterceptor>
          genericNettyV4EntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These null checks run only when Java assertions are enabled; otherwise a null argument is
    // stored and fails later in `get`.
    assert genericNettyV4EntryInterceptorMembersInjector != null;
    this.genericNettyV4EntryInterceptorMembersInjector =
        genericNettyV4EntryInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert asyncTransactionUtilProvider != null;
    this.asyncTransactionUtilProvider = asyncTransactionUtilProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
    assert nettyRequestReflectorProvider != null;
    this.nettyRequestReflectorProvider = nettyRequestReflectorProvider;
    assert nettyV4HttpResponseReflectorProvider != null;
    this.nettyV4HttpResponseReflectorProvider = nettyV4HttpResponseReflectorProvider;
    assert nettyV4UtilsProvider != null;
    this.nettyV4UtilsProvider = nettyV4UtilsProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public GenericNettyV4EntryInterceptor get() {
    // Any exception from a provider or from the interceptor constructor reaches the caller of
    // `get`, because none are caught.
    return MembersInjectors.injectMembers(
        genericNettyV4EntryInterceptorMembersInjector,
        new GenericNettyV4EntryInterceptor(
            argsProvider.get(),
            configManagerProvider.get(),
            asyncConfigurationProvider.get(),
            asyncPayloadContextMapProvider.get(),
            asyncTransactionUtilProvider.get(),
            threadLocalManagerProvider.get(),
            nettyConfigurationProvider.get(),
            nettyRequestReflectorProvider.get(),
            nettyV4HttpResponseReflectorProvider.get(),
            nettyV4UtilsProvider.get(),
            nettyV4VersionProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Returns a new factory each time, so callers get no shared factory from this method.
   */
  public static Factory<GenericNettyV4EntryInterceptor> create(
      MembersInjector<GenericNettyV4EntryInterceptor>
          genericNettyV4EntryInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<AsyncConfiguration> asyncConfigurationProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider,
      Provider<AsyncTransactionUtil> asyncTransactionUtilProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider,
      Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider,
      Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider,
      Provider<NettyV4Utils> nettyV4UtilsProvider,
      Provider<NettyV4Version> nettyV4VersionProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new GenericNettyV4EntryInterceptor_Factory(
        genericNettyV4EntryInterceptorMembersInjector,
        argsProvider,
        configManagerProvider,
        asyncConfigurationProvider,
        asyncPayloadContextMapProvider,
        asyncTransactionUtilProvider,
        threadLocalManagerProvider,
        nettyConfigurationProvider,
        nettyRequestReflectorProvider,
        nettyV4HttpResponseReflectorProvider,
        nettyV4UtilsProvider,
        nettyV4VersionProvider,
        traceContextConfigurationProvider);
  }
}

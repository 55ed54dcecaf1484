/*
 * Dagger factory for NettyV4ExitProducerInterceptor. Each get call builds a new interceptor from a
 * Lazy over the transaction monitoring service and the current NettyConfiguration, then applies
 * the members injector and returns the injected instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitProducerInterceptor_Factory
    implements Factory<NettyV4ExitProducerInterceptor> {
  private final MembersInjector<NettyV4ExitProducerInterceptor>
      nettyV4ExitProducerInterceptorMembersInjector;

  /**
   * Not called by get directly. get wraps it in a Lazy, so the service is requested from it only
   * when the interceptor first uses the Lazy.
   */
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  public NettyV4ExitProducerInterceptor_Factory(
      MembersInjector<NettyV4ExitProducerInterceptor> nettyV4ExitProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    // Assertions are checked only when the JVM enables them; otherwise nulls are stored silently.
    assert nettyV4ExitProducerInterceptorMembersInjector != null;
    this.nettyV4ExitProducerInterceptorMembersInjector = nettyV4ExitProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  @Override
  public NettyV4ExitProducerInterceptor get() {
    // DoubleCheck.lazy caches the first value it obtains, so each interceptor sees one service
    // instance however often it asks. The configuration, by contrast, is taken from its provider
    // eagerly at construction.
    return MembersInjectors.injectMembers(
        nettyV4ExitProducerInterceptorMembersInjector,
        new NettyV4ExitProducerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), nettyConfigurationProvider.get()));
  }

  public static Factory<NettyV4ExitProducerInterceptor> create(
      MembersInjector<NettyV4ExitProducerInterceptor> nettyV4ExitProducerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    // Same as calling the constructor, but returned as the Factory interface.
    return new NettyV4ExitProducerInterceptor_Factory(
        nettyV4ExitProducerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        nettyConfigurationProvider);
  }
}

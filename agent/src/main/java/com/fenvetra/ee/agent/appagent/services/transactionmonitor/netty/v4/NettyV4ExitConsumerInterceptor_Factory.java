/*
 * Supplies NettyV4ExitConsumerInterceptor instances for Dagger. The constructor stores one
 * provider per dependency plus a members injector. Each get call builds a new interceptor,
 * wrapping the TransactionMonitoringService provider in a Lazy while reading the other three
 * providers at once, and then runs the members injector on the result.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ExitConsumerInterceptor_Factory implements Factory<NettyV4ExitConsumerInterceptor> {
  /**
   * Runs on each new interceptor after its constructor, so the members it sets are not yet
   * available during construction.
   */
  private final MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider;

  public NettyV4ExitConsumerInterceptor_Factory(
      MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    // These null checks run only with JVM assertions enabled. Without them a null provider is kept
    // and fails on the first get.
    assert nettyV4ExitConsumerInterceptorMembersInjector != null;
    this.nettyV4ExitConsumerInterceptorMembersInjector = nettyV4ExitConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }

  @Override
  public NettyV4ExitConsumerInterceptor get() {
    // DoubleCheck.lazy calls the service provider at most once, on the first Lazy.get, and caches
    // the value thread-safely, so building the interceptor does not require the service to exist
    // yet. The other providers are called now, once per get.
    return MembersInjectors.injectMembers(
        nettyV4ExitConsumerInterceptorMembersInjector,
        new NettyV4ExitConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            asyncCorrelationADDRepositoryProvider.get(),
            threadLocalManagerProvider.get(),
            nettyConfigurationProvider.get()));
  }

  /**
   * Static entry point that returns the factory under its Factory interface, passing the arguments
   * to the constructor unchanged and in the same order.
   */
  public static Factory<NettyV4ExitConsumerInterceptor> create(
      MembersInjector<NettyV4ExitConsumerInterceptor> nettyV4ExitConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<NettyConfiguration> nettyConfigurationProvider) {
    return new NettyV4ExitConsumerInterceptor_Factory(
        nettyV4ExitConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        asyncCorrelationADDRepositoryProvider,
        threadLocalManagerProvider,
        nettyConfigurationProvider);
  }
}

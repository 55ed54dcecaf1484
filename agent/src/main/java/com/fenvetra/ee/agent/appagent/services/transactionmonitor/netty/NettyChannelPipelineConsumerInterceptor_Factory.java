/*
 * Factory that builds NettyChannelPipelineConsumerInterceptor from the providers for its
 * constructor arguments and from a members injector. The constructor only stores its four inputs.
 * get() constructs a new interceptor on each call and keeps no cached instance: the service
 * provider is wrapped with DoubleCheck.lazy, the configuration and repository are fetched from
 * their providers at that moment, and the members injector is applied before the instance is
 * returned. create() is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyChannelPipelineConsumerInterceptor_Factory
    implements Factory<NettyChannelPipelineConsumerInterceptor> {
  private final MembersInjector<NettyChannelPipelineConsumerInterceptor>
      nettyChannelPipelineConsumerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  public NettyChannelPipelineConsumerInterceptor_Factory(
      MembersInjector<NettyChannelPipelineConsumerInterceptor>
          nettyChannelPipelineConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {

    // The null checks run only when assertions are enabled in the JVM.
    assert nettyChannelPipelineConsumerInterceptorMembersInjector != null;
    this.nettyChannelPipelineConsumerInterceptorMembersInjector =
        nettyChannelPipelineConsumerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert vertxHttpConfigurationProvider != null;
    this.vertxHttpConfigurationProvider = vertxHttpConfigurationProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
  }

  @Override
  public NettyChannelPipelineConsumerInterceptor get() {
    // DoubleCheck.lazy defers asking the provider for TransactionMonitoringService until the
    // interceptor first uses it, and then reuses that result. The other two dependencies are
    // resolved now.
    return MembersInjectors.injectMembers(
        nettyChannelPipelineConsumerInterceptorMembersInjector,
        new NettyChannelPipelineConsumerInterceptor(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            vertxHttpConfigurationProvider.get(),
            asyncCorrelationADDRepositoryProvider.get()));
  }

  /**
   * Takes the same four arguments as the constructor and passes them through unchanged.
   */
  public static Factory<NettyChannelPipelineConsumerInterceptor> create(
      MembersInjector<NettyChannelPipelineConsumerInterceptor>
          nettyChannelPipelineConsumerInterceptorMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider) {
    return new NettyChannelPipelineConsumerInterceptor_Factory(
        nettyChannelPipelineConsumerInterceptorMembersInjector,
        transactionMonitoringServiceProvider,
        vertxHttpConfigurationProvider,
        asyncCorrelationADDRepositoryProvider);
  }
}

/*
 * Builds a NettyChannelPipelineProducerInterceptor for Dagger. Each get() call constructs the
 * interceptor from a lazily resolved TransactionMonitoringService and an eagerly fetched
 * VertxHttpConfiguration. It then runs the members injector on the new object and returns it.
 * create() is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.vertx.http.VertxHttpConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyChannelPipelineProducerInterceptor_Factory implements Factory<NettyChannelPipelineProducerInterceptor> {
  /**
   * Applied to each instance after construction, so any field or method injection happens after
   * the constructor has run.
   */
  private final MembersInjector<NettyChannelPipelineProducerInterceptor> nettyChannelPipelineProducerInterceptorMembersInjector;

  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;

  private final Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider;

  public NettyChannelPipelineProducerInterceptor_Factory(
      MembersInjector<NettyChannelPipelineProducerInterceptor> nettyChannelPipelineProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider) {  
    // These asserts only check for null when the JVM runs with assertions enabled; otherwise a
    // null provider is stored and fails later, in get().
    assert nettyChannelPipelineProducerInterceptorMembersInjector != null;
    this.nettyChannelPipelineProducerInterceptorMembersInjector = nettyChannelPipelineProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert vertxHttpConfigurationProvider != null;
    this.vertxHttpConfigurationProvider = vertxHttpConfigurationProvider;
  }

  @SuppressWarnings("unchecked")
  @Override
  public NettyChannelPipelineProducerInterceptor get() {
// DoubleCheck.lazy defers resolving the monitoring service until the interceptor first asks for
// it, and caches it from then on. The Vert.x configuration is resolved at once on every get()
// call. injectMembers returns the instance it was handed, after injecting it.
return  MembersInjectors.injectMembers(nettyChannelPipelineProducerInterceptorMembersInjector, new NettyChannelPipelineProducerInterceptor(DoubleCheck.lazy(transactionMonitoringServiceProvider), vertxHttpConfigurationProvider.get()));   
  }

  /**
   * Only wraps the constructor; the three arguments keep the same order and meaning.
   */
  public static Factory<NettyChannelPipelineProducerInterceptor> create(
      MembersInjector<NettyChannelPipelineProducerInterceptor> nettyChannelPipelineProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<VertxHttpConfiguration> vertxHttpConfigurationProvider) {  
      return new NettyChannelPipelineProducerInterceptor_Factory(nettyChannelPipelineProducerInterceptorMembersInjector, transactionMonitoringServiceProvider, vertxHttpConfigurationProvider);
  }
}

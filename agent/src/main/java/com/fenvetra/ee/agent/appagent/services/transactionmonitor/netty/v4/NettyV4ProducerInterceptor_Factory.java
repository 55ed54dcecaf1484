/*
 * Creates NettyV4ProducerInterceptor instances for Dagger. Each get() builds a new interceptor
 * from two inputs: the configuration provider's current value and a lazy wrapper around the
 * monitoring-service provider. It then runs the members injector on the result before returning
 * it. create() is the static entry point and just calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ProducerInterceptor_Factory implements Factory<NettyV4ProducerInterceptor> {
  private final MembersInjector<NettyV4ProducerInterceptor> nettyV4ProducerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<NettyConfiguration> nettyConfigurationProvider; 
  
  public NettyV4ProducerInterceptor_Factory(MembersInjector<NettyV4ProducerInterceptor> nettyV4ProducerInterceptorMembersInjector,  Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,  Provider<NettyConfiguration> nettyConfigurationProvider) {  
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider is
    // stored silently and fails later in get().
    assert nettyV4ProducerInterceptorMembersInjector != null;
    this.nettyV4ProducerInterceptorMembersInjector = nettyV4ProducerInterceptorMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert nettyConfigurationProvider != null;
    this.nettyConfigurationProvider = nettyConfigurationProvider;
  }
  
  @Override
  public NettyV4ProducerInterceptor get() {
    // DoubleCheck.lazy defers asking the monitoring-service provider until the interceptor first
    // calls get() on the Lazy, and reuses that value afterwards. The configuration, by contrast,
    // is resolved eagerly right here.
    return MembersInjectors.injectMembers(nettyV4ProducerInterceptorMembersInjector, new NettyV4ProducerInterceptor(
        DoubleCheck.lazy(transactionMonitoringServiceProvider), nettyConfigurationProvider.get()));
  }

  public static Factory<NettyV4ProducerInterceptor> create(MembersInjector<NettyV4ProducerInterceptor> nettyV4ProducerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<NettyConfiguration> nettyConfigurationProvider) {    
    return new NettyV4ProducerInterceptor_Factory(nettyV4ProducerInterceptorMembersInjector, transactionMonitoringServiceProvider, nettyConfigurationProvider);
  }
}

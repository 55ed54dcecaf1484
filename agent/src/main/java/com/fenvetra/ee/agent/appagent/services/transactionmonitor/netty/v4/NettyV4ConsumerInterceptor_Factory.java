/*
 * Builds NettyV4ConsumerInterceptor objects for a Dagger object graph. The factory keeps a members
 * injector and one provider per constructor dependency. Each get() call asks every provider for
 * its value, constructs a new interceptor from those values, then runs member injection on it
 * before returning it. The TransactionMonitoringService is the only dependency handed over as a
 * Lazy rather than as a resolved instance, so it is not obtained until the interceptor first asks
 * for it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.NettyConfiguration;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class NettyV4ConsumerInterceptor_Factory implements Factory<NettyV4ConsumerInterceptor> {
   /**
    * Applied in get() after the constructor has run, so any field or method injection happens on
    * an interceptor that is already constructed.
    */
   private final MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector;
   private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
   private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;
   private final Provider<ATEPConstructorArgs> argsProvider;
   private final Provider<NettyConfiguration> nettyConfigurationProvider;
   private final Provider<ThreadLocalManager> threadLocalManagerProvider;

   public NettyV4ConsumerInterceptor_Factory(MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {
      // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
      // stored as is and fails only when get() uses it.
      assert nettyV4ConsumerInterceptorMembersInjector != null;

      this.nettyV4ConsumerInterceptorMembersInjector = nettyV4ConsumerInterceptorMembersInjector;
      assert transactionMonitoringServiceProvider != null;

      this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
      assert asyncCorrelationADDRepositoryProvider != null;

      this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
      assert argsProvider != null;

      this.argsProvider = argsProvider;
      assert nettyConfigurationProvider != null;

      this.nettyConfigurationProvider = nettyConfigurationProvider;
      assert threadLocalManagerProvider != null;

      this.threadLocalManagerProvider = threadLocalManagerProvider;
   }

   @Override
   public NettyV4ConsumerInterceptor get() {
      // Providers are queried on every call, in argument order. DoubleCheck.lazy wraps the service
      // provider, so the first Lazy.get() resolves the service and later calls return that same
      // cached value.
      return MembersInjectors.injectMembers(this.nettyV4ConsumerInterceptorMembersInjector, new NettyV4ConsumerInterceptor(DoubleCheck.lazy(this.transactionMonitoringServiceProvider), this.asyncCorrelationADDRepositoryProvider.get(), this.argsProvider.get(), this.nettyConfigurationProvider.get(), this.threadLocalManagerProvider.get()));
   }

   /**
    * Static entry point that only forwards its arguments to the constructor, so the same null
    * assertions apply.
    */
   public static Factory<NettyV4ConsumerInterceptor> create(MembersInjector<NettyV4ConsumerInterceptor> nettyV4ConsumerInterceptorMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<ThreadLocalManager> threadLocalManagerProvider) {
      return new NettyV4ConsumerInterceptor_Factory(nettyV4ConsumerInterceptorMembersInjector, transactionMonitoringServiceProvider, asyncCorrelationADDRepositoryProvider, argsProvider, nettyConfigurationProvider, threadLocalManagerProvider);
   }
}

/*
 * Builds NettyV4EntryInterceptor objects for a Dagger object graph. The factory stores a members
 * injector and twelve providers, one per constructor parameter. On each call, get() resolves every
 * provider, constructs a new interceptor with the values in constructor order, then applies member
 * injection and returns the result. Unlike the consumer factory, every dependency here is resolved
 * eagerly with no Lazy wrapper. The factory keeps no instance of its own between calls, so any
 * single-instance behaviour has to come from whatever wraps it.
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

public final class NettyV4EntryInterceptor_Factory implements Factory<NettyV4EntryInterceptor> {
   /**
    * Run on each new interceptor after construction, as the last step of get().
    */
   private final MembersInjector<NettyV4EntryInterceptor> nettyV4EntryInterceptorMembersInjector;
   private final Provider<ATEPConstructorArgs> argsProvider;
   private final Provider<IConfigManager> configManagerProvider;
   private final Provider<AsyncConfiguration> asyncConfigurationProvider;
   private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
   private final Provider<AsyncTransactionUtil> asyncTransactionUtilProvider;
   private final Provider<ThreadLocalManager> threadLocalManagerProvider;
   private final Provider<NettyConfiguration> nettyConfigurationProvider;
   /**
    * Supplies the request reflector that the interceptor stores as nettyV4HttpRequestReflector and
    * uses to read the URI, correlation and trace headers.
    */
   private final Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider;
   /**
    * The value from this provider is passed once to the constructor, which hands it both to the
    * base class and to its own field.
    */
   private final Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider;
   private final Provider<NettyV4Utils> nettyV4UtilsProvider;
   private final Provider<NettyV4Version> nettyV4VersionProvider;
   private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

   public NettyV4EntryInterceptor_Factory(MembersInjector<NettyV4EntryInterceptor> nettyV4EntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider, Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
      // These assertions check the arguments only when the JVM runs with assertions enabled.
      // Without them, a null provider is accepted here and fails with a NullPointerException only
      // when get() calls it.
      assert nettyV4EntryInterceptorMembersInjector != null;

      this.nettyV4EntryInterceptorMembersInjector = nettyV4EntryInterceptorMembersInjector;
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
   public NettyV4EntryInterceptor get() {
      // Each provider is queried once per call, in the constructor's parameter order, so a
      // provider without its own scoping yields fresh dependencies for every interceptor built
      // here. Member injection then runs on the constructed object, and that same object is
      // returned.
      return MembersInjectors.injectMembers(this.nettyV4EntryInterceptorMembersInjector, new NettyV4EntryInterceptor(this.argsProvider.get(), this.configManagerProvider.get(), this.asyncConfigurationProvider.get(), this.asyncPayloadContextMapProvider.get(), this.asyncTransactionUtilProvider.get(), this.threadLocalManagerProvider.get(), this.nettyConfigurationProvider.get(), this.nettyRequestReflectorProvider.get(), this.nettyV4HttpResponseReflectorProvider.get(), this.nettyV4UtilsProvider.get(), this.nettyV4VersionProvider.get(), this.traceContextConfigurationProvider.get()));
   }

   /**
    * Static shortcut that forwards its thirteen arguments unchanged to the constructor, so the
    * same assertions apply.
    */
   public static Factory<NettyV4EntryInterceptor> create(MembersInjector<NettyV4EntryInterceptor> nettyV4EntryInterceptorMembersInjector, Provider<ATEPConstructorArgs> argsProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> asyncTransactionUtilProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<NettyConfiguration> nettyConfigurationProvider, Provider<NettyV4HttpRequestReflector> nettyRequestReflectorProvider, Provider<NettyV4HttpResponseReflector> nettyV4HttpResponseReflectorProvider, Provider<NettyV4Utils> nettyV4UtilsProvider, Provider<NettyV4Version> nettyV4VersionProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
      return new NettyV4EntryInterceptor_Factory(nettyV4EntryInterceptorMembersInjector, argsProvider, configManagerProvider, asyncConfigurationProvider, asyncPayloadContextMapProvider, asyncTransactionUtilProvider, threadLocalManagerProvider, nettyConfigurationProvider, nettyRequestReflectorProvider, nettyV4HttpResponseReflectorProvider, nettyV4UtilsProvider, nettyV4VersionProvider, traceContextConfigurationProvider);
   }
}

/*
 * Builds SprayEntryStartInterceptor instances for Dagger dependency injection. The constructor
 * stores a members injector and one provider for each interceptor constructor parameter. get()
 * reads a value from every provider, calls the interceptor constructor, passes the new object
 * through the members injector and returns it. Each get() call creates a new interceptor, so any
 * reuse of a single instance depends on how the factory itself is held. The static create method
 * is a plain wrapper over the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.sprayio;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class SprayEntryStartInterceptor_Factory implements Factory<SprayEntryStartInterceptor> {
  /**
   * Applied after construction to inject the interceptor's field and method members.
   */
  private final MembersInjector<SprayEntryStartInterceptor> sprayEntryStartInterceptorMembersInjector;
  /**
   * One provider per interceptor constructor parameter, matching the order the constructor
   * declares them in.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public SprayEntryStartInterceptor_Factory(MembersInjector<SprayEntryStartInterceptor> sprayEntryStartInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails with a NullPointerException on the first get().
    assert sprayEntryStartInterceptorMembersInjector != null;
    this.sprayEntryStartInterceptorMembersInjector = sprayEntryStartInterceptorMembersInjector;
    assert asyncConfigurationProvider != null;
    this.asyncConfigurationProvider = asyncConfigurationProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public SprayEntryStartInterceptor get() {  
    // Provider values are fetched anew on every call, in the interceptor's constructor-parameter
    // order, and the built object goes through the members injector before it is returned.
    return MembersInjectors.injectMembers(sprayEntryStartInterceptorMembersInjector, new SprayEntryStartInterceptor(
        asyncConfigurationProvider.get(), 
        configManagerProvider.get(), 
        asyncPayloadContextMapProvider.get(), 
        threadLocalManagerProvider.get(), 
        transactionUtilProvider.get(), 
        argsProvider.get(), 
        traceContextConfigurationProvider.get()));
  }

  /**
   * Adds no checks beyond those in the constructor.
   */
  public static Factory<SprayEntryStartInterceptor> create(MembersInjector<SprayEntryStartInterceptor> sprayEntryStartInterceptorMembersInjector, Provider<AsyncConfiguration> asyncConfigurationProvider, Provider<IConfigManager> configManagerProvider, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<ATEPConstructorArgs> argsProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    return new SprayEntryStartInterceptor_Factory(sprayEntryStartInterceptorMembersInjector, asyncConfigurationProvider, configManagerProvider, asyncPayloadContextMapProvider, threadLocalManagerProvider, transactionUtilProvider, argsProvider, traceContextConfigurationProvider);
  }
}

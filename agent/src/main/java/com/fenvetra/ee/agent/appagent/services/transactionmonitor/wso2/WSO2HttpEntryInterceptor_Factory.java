/*
 * Builds WSO2HttpEntryInterceptor objects for Dagger. The constructor stores one members injector
 * and ten providers. Each get() call pulls one value from every provider, passes them to the
 * interceptor's constructor in a fixed order, then runs the members injector on the new object
 * before returning it. The static create method takes the same arguments as the constructor and
 * returns the factory typed only as Factory. Whether get() hands out one shared interceptor or a
 * new one each time depends on the providers and on how this factory is wrapped, not on this
 * class.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.wso2;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpRequestReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4HttpResponseReflector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netty.v4.NettyV4Version;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Holds only the injector and providers it was given and changes none of them after construction,
 * so the same factory can serve repeated get() calls.
 */
public final class WSO2HttpEntryInterceptor_Factory implements Factory<WSO2HttpEntryInterceptor> {
  /**
   * Runs last in get(), after the constructor returns, so any members it injects are still unset
   * while the interceptor's constructor body executes.
   */
  private final MembersInjector<WSO2HttpEntryInterceptor> wSO2HttpEntryInterceptorMembersInjector;
  /**
   * Each Provider field below supplies exactly one constructor argument and is asked once per
   * get(), so an unscoped provider gives every new interceptor its own object.
   */
  private final Provider<AsyncConfiguration> asyncConfigurationProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  private final Provider<ATEPConstructorArgs> argsProvider;
  private final Provider<NettyV4HttpRequestReflector> requestReflectorProvider;
  private final Provider<NettyV4HttpResponseReflector> responseReflectorProvider;
  private final Provider<NettyV4Version> nettyV4VersionProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  /**
   * The members injector comes first, then the providers in the order of the interceptor
   * constructor's parameters. Every provider has a distinct type argument, so passing them in the
   * wrong order fails to compile.
   */
  public WSO2HttpEntryInterceptor_Factory(
      MembersInjector<WSO2HttpEntryInterceptor> wSO2HttpEntryInterceptorMembersInjector, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<NettyV4HttpRequestReflector> requestReflectorProvider, 
      Provider<NettyV4HttpResponseReflector> responseReflectorProvider, 
      Provider<NettyV4Version> nettyV4VersionProvider, 
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These checks are Java assert statements and only run when assertions are enabled with -ea.
    // Otherwise a null argument is stored anyway and fails later, inside get().
    assert wSO2HttpEntryInterceptorMembersInjector != null;
    this.wSO2HttpEntryInterceptorMembersInjector = wSO2HttpEntryInterceptorMembersInjector;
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
    assert requestReflectorProvider != null;
    this.requestReflectorProvider = requestReflectorProvider;
    assert responseReflectorProvider != null;
    this.responseReflectorProvider = responseReflectorProvider;
    assert nettyV4VersionProvider != null;
    this.nettyV4VersionProvider = nettyV4VersionProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public WSO2HttpEntryInterceptor get() {
    // Java evaluates the ten provider calls left to right as constructor arguments. The
    // interceptor is built next, and only then does injectMembers apply the members injector and
    // return that same object.
    return MembersInjectors.injectMembers(
        wSO2HttpEntryInterceptorMembersInjector, new WSO2HttpEntryInterceptor(
            asyncConfigurationProvider.get(), 
            configManagerProvider.get(), 
            asyncPayloadContextMapProvider.get(), 
            threadLocalManagerProvider.get(), 
            transactionUtilProvider.get(), 
            argsProvider.get(), 
            requestReflectorProvider.get(), 
            responseReflectorProvider.get(), 
            nettyV4VersionProvider.get(), 
            traceContextConfigurationProvider.get()));
  }

  /**
   * Static counterpart of the constructor with identical parameters, and so the same assert
   * checks. The return type exposes only Factory, so callers rely on nothing but get().
   */
  public static Factory<WSO2HttpEntryInterceptor> create(
      MembersInjector<WSO2HttpEntryInterceptor> wSO2HttpEntryInterceptorMembersInjector, 
      Provider<AsyncConfiguration> asyncConfigurationProvider, 
      Provider<IConfigManager> configManagerProvider, 
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, 
      Provider<ThreadLocalManager> threadLocalManagerProvider, 
      Provider<AsyncTransactionUtil> transactionUtilProvider, 
      Provider<ATEPConstructorArgs> argsProvider, 
      Provider<NettyV4HttpRequestReflector> requestReflectorProvider, 
      Provider<NettyV4HttpResponseReflector> responseReflectorProvider, 
      Provider<NettyV4Version> nettyV4VersionProvider, 
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    return new WSO2HttpEntryInterceptor_Factory(
        wSO2HttpEntryInterceptorMembersInjector, 
        asyncConfigurationProvider, 
        configManagerProvider, 
        asyncPayloadContextMapProvider, 
        threadLocalManagerProvider, 
        transactionUtilProvider, 
        argsProvider, 
        requestReflectorProvider, 
        responseReflectorProvider, 
        nettyV4VersionProvider, 
        traceContextConfigurationProvider);
  }
}

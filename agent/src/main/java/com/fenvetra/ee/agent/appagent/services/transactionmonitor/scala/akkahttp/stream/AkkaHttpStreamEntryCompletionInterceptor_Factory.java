/*
 * Dagger factory that creates AkkaHttpStreamEntryCompletionInterceptor from five constructor
 * providers plus a members injector. Each get call resolves every provider, constructs a new
 * interceptor and then runs the members injector on it, so any field or method injection happens
 * after the constructor has finished.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.stream;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp.AkkaHttpResponseReflector;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpStreamEntryCompletionInterceptor_Factory implements Factory<AkkaHttpStreamEntryCompletionInterceptor>{
  /**
   * Applied after construction to perform any member injection the interceptor or its base classes
   * declare.
   */
  private final MembersInjector<AkkaHttpStreamEntryCompletionInterceptor> akkaHttpStreamEntryCompletionInterceptorMembersInjector;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider;

  /**
   * The assert checks apply only when Java assertions are enabled. The order of the stored
   * providers matches the interceptor constructor's parameter order: payload map, transaction
   * util, response reflector, thread-local manager, then configuration.
   */
  public AkkaHttpStreamEntryCompletionInterceptor_Factory(MembersInjector<AkkaHttpStreamEntryCompletionInterceptor> akkaHttpStreamEntryCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider) {  
    assert akkaHttpStreamEntryCompletionInterceptorMembersInjector != null;
    this.akkaHttpStreamEntryCompletionInterceptorMembersInjector = akkaHttpStreamEntryCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert akkaHttpResponseReflectorProvider != null;
    this.akkaHttpResponseReflectorProvider = akkaHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert akkaHttpStreamConfigurationProvider != null;
    this.akkaHttpStreamConfigurationProvider = akkaHttpStreamConfigurationProvider;
  }

  @Override public AkkaHttpStreamEntryCompletionInterceptor get() {  
    // Constructs first and then injects members; the object returned is whatever injectMembers
    // returns for the new interceptor.
    return MembersInjectors.injectMembers(akkaHttpStreamEntryCompletionInterceptorMembersInjector, new AkkaHttpStreamEntryCompletionInterceptor(asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), akkaHttpResponseReflectorProvider.get(), threadLocalManagerProvider.get(), akkaHttpStreamConfigurationProvider.get()));
  }

  /**
   * Static entry point that wraps the given providers in a new factory; it passes them on
   * unchanged and takes no other action.
   */
  public static Factory<AkkaHttpStreamEntryCompletionInterceptor> create(MembersInjector<AkkaHttpStreamEntryCompletionInterceptor> akkaHttpStreamEntryCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<AkkaHttpStreamConfiguration> akkaHttpStreamConfigurationProvider) {  
    return new AkkaHttpStreamEntryCompletionInterceptor_Factory(akkaHttpStreamEntryCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, akkaHttpResponseReflectorProvider, threadLocalManagerProvider, akkaHttpStreamConfigurationProvider);
  }
}

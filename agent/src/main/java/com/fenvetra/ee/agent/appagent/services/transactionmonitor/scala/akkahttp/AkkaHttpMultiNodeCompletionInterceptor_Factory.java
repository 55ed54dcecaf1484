/*
 * Builds AkkaHttpMultiNodeCompletionInterceptor instances for dependency injection from a
 * MembersInjector and one Provider for each of the five constructor parameters. The constructor
 * asserts and stores them. get() resolves every provider on each call and creates a new
 * interceptor, so the factory itself holds no single instance. create() is a static shortcut to
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akkahttp;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaHttpMultiNodeCompletionInterceptor_Factory implements Factory<AkkaHttpMultiNodeCompletionInterceptor> {
  private final MembersInjector<AkkaHttpMultiNodeCompletionInterceptor> akkaHttpMultiNodeCompletionInterceptorMembersInjector;
  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;
  private final Provider<AsyncTransactionUtil> transactionUtilProvider;
  /**
   * Supplies the response reflector that the interceptor passes straight to its base class.
   */
  private final Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider;
  private final Provider<ThreadLocalManager> threadLocalManagerProvider;
  /**
   * Supplies the constructor args from which the interceptor reads its transaction monitor.
   */
  private final Provider<ATEPConstructorArgs> argsProvider;

  /**
   * The asserts take effect only with JVM assertions enabled. Otherwise a null provider is stored
   * and fails only when get() calls it.
   */
  public AkkaHttpMultiNodeCompletionInterceptor_Factory(MembersInjector<AkkaHttpMultiNodeCompletionInterceptor> akkaHttpMultiNodeCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<ATEPConstructorArgs> argsProvider) {  
    assert akkaHttpMultiNodeCompletionInterceptorMembersInjector != null;
    this.akkaHttpMultiNodeCompletionInterceptorMembersInjector = akkaHttpMultiNodeCompletionInterceptorMembersInjector;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert akkaHttpResponseReflectorProvider != null;
    this.akkaHttpResponseReflectorProvider = akkaHttpResponseReflectorProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
  }

  @Override
  public AkkaHttpMultiNodeCompletionInterceptor get() {
    // Providers are resolved in the interceptor's constructor parameter order, and the result of
    // MembersInjectors.injectMembers on the fresh instance is returned.
    return MembersInjectors.injectMembers(akkaHttpMultiNodeCompletionInterceptorMembersInjector, new AkkaHttpMultiNodeCompletionInterceptor(asyncPayloadContextMapProvider.get(), transactionUtilProvider.get(), akkaHttpResponseReflectorProvider.get(), threadLocalManagerProvider.get(), argsProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor and returns the new factory typed as Factory.
   */
  public static Factory<AkkaHttpMultiNodeCompletionInterceptor> create(MembersInjector<AkkaHttpMultiNodeCompletionInterceptor> akkaHttpMultiNodeCompletionInterceptorMembersInjector, Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider, Provider<AsyncTransactionUtil> transactionUtilProvider, Provider<AkkaHttpResponseReflector> akkaHttpResponseReflectorProvider, Provider<ThreadLocalManager> threadLocalManagerProvider, Provider<ATEPConstructorArgs> argsProvider) {  
    return new AkkaHttpMultiNodeCompletionInterceptor_Factory(akkaHttpMultiNodeCompletionInterceptorMembersInjector, asyncPayloadContextMapProvider, transactionUtilProvider, akkaHttpResponseReflectorProvider, threadLocalManagerProvider, argsProvider);
  }
}

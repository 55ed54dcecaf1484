/*
 * Dagger factory for Servlet3AsyncDispatchConsumerInterceptor. It stores a MembersInjector and
 * five Providers, one per constructor argument, in constructor order. Each get() constructs a new
 * interceptor from fresh provider values, then runs member injection on it and returns that same
 * instance. create wraps the constructor so callers need not call it directly. The Jetty subclass
 * has its own factory, so a change to this class's constructor has to be mirrored in both
 * factories.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.servlet3;

import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async.correlation.AsyncCorrelationADDRepository;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncPayloadContextMap;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.AsyncTransactionUtil;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ATEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Servlet3AsyncDispatchConsumerInterceptor_Factory implements Factory<Servlet3AsyncDispatchConsumerInterceptor> {
  /**
   * Applies field and method injection after construction, including to members the base class
   * declares.
   */
  private final MembersInjector<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public Servlet3AsyncDispatchConsumerInterceptor_Factory(
      MembersInjector<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    // Asserts run only with assertions enabled; without them a null provider is accepted here and
    // fails later, at get().
    assert servlet3AsyncDispatchConsumerInterceptorMembersInjector != null;
    this.servlet3AsyncDispatchConsumerInterceptorMembersInjector = servlet3AsyncDispatchConsumerInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert asyncCorrelationADDRepositoryProvider != null;
    this.asyncCorrelationADDRepositoryProvider = asyncCorrelationADDRepositoryProvider;
    assert threadLocalManagerProvider != null;
    this.threadLocalManagerProvider = threadLocalManagerProvider;
    assert transactionUtilProvider != null;
    this.transactionUtilProvider = transactionUtilProvider;
    assert asyncPayloadContextMapProvider != null;
    this.asyncPayloadContextMapProvider = asyncPayloadContextMapProvider;
  }

  @Override
  public Servlet3AsyncDispatchConsumerInterceptor get() {
    // Each provider is called once per get(), in parameter order. The factory itself caches
    // nothing, so repeated calls produce separate interceptors.
    return MembersInjectors.injectMembers(servlet3AsyncDispatchConsumerInterceptorMembersInjector, new Servlet3AsyncDispatchConsumerInterceptor(argsProvider.get(), asyncCorrelationADDRepositoryProvider.get(), threadLocalManagerProvider.get(), transactionUtilProvider.get(), asyncPayloadContextMapProvider.get()));
  }

  /**
   * Static wrapper over the constructor; the parameter order mirrors the interceptor's
   * constructor.
   */
  public static Factory<Servlet3AsyncDispatchConsumerInterceptor> create(
      MembersInjector<Servlet3AsyncDispatchConsumerInterceptor> servlet3AsyncDispatchConsumerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new Servlet3AsyncDispatchConsumerInterceptor_Factory(servlet3AsyncDispatchConsumerInterceptorMembersInjector, argsProvider, asyncCorrelationADDRepositoryProvider, threadLocalManagerProvider, transactionUtilProvider, asyncPayloadContextMapProvider);
  }
}

/*
 * Dagger factory that builds JettyHandlerDispatchConsumerInterceptor instances. It holds one
 * Provider for each constructor argument, plus a MembersInjector. Each get() asks every provider
 * for a value, constructs a new interceptor and then runs member injection on it. The static
 * create method wires the providers in and only delegates to the constructor. Because get() builds
 * a new object on each call, any single-instance behaviour has to come from whoever caches this
 * factory's result.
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

public final class JettyHandlerDispatchConsumerInterceptor_Factory implements Factory<JettyHandlerDispatchConsumerInterceptor> {
  /**
   * Runs field and method injection on the interceptor after its constructor has finished; get()
   * applies it to each new instance.
   */
  private final MembersInjector<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorMembersInjector;

  private final Provider<ATEPConstructorArgs> argsProvider;

  private final Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider;

  private final Provider<ThreadLocalManager> threadLocalManagerProvider;

  private final Provider<AsyncTransactionUtil> transactionUtilProvider;

  private final Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider;

  public JettyHandlerDispatchConsumerInterceptor_Factory(
      MembersInjector<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    // These asserts only run when the JVM has assertions enabled; otherwise a null provider is
    // stored and the failure shows up only at get().
    assert jettyHandlerDispatchConsumerInterceptorMembersInjector != null;
    this.jettyHandlerDispatchConsumerInterceptorMembersInjector = jettyHandlerDispatchConsumerInterceptorMembersInjector;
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
  public JettyHandlerDispatchConsumerInterceptor get() {
    // Providers are queried in constructor-parameter order, one fresh get() each. injectMembers
    // then injects into that same instance and returns it, so the caller receives a fully injected
    // object.
    return MembersInjectors.injectMembers(jettyHandlerDispatchConsumerInterceptorMembersInjector, new JettyHandlerDispatchConsumerInterceptor(argsProvider.get(), asyncCorrelationADDRepositoryProvider.get(), threadLocalManagerProvider.get(), transactionUtilProvider.get(), asyncPayloadContextMapProvider.get()));
  }

  /**
   * Static entry point used in place of the constructor; the argument order must match the
   * constructor's parameters.
   */
  public static Factory<JettyHandlerDispatchConsumerInterceptor> create(
      MembersInjector<JettyHandlerDispatchConsumerInterceptor> jettyHandlerDispatchConsumerInterceptorMembersInjector,
      Provider<ATEPConstructorArgs> argsProvider,
      Provider<AsyncCorrelationADDRepository> asyncCorrelationADDRepositoryProvider,
      Provider<ThreadLocalManager> threadLocalManagerProvider,
      Provider<AsyncTransactionUtil> transactionUtilProvider,
      Provider<AsyncPayloadContextMap> asyncPayloadContextMapProvider) {
    return new JettyHandlerDispatchConsumerInterceptor_Factory(jettyHandlerDispatchConsumerInterceptorMembersInjector, argsProvider, asyncCorrelationADDRepositoryProvider, threadLocalManagerProvider, transactionUtilProvider, asyncPayloadContextMapProvider);
  }
}

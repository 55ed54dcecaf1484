/*
 * Dagger factory that builds RabbitMqClientCorrelationInterceptor from providers for its two
 * constructor arguments and then applies its members injector. Each get() call asks both providers
 * for values and creates a new instance. create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RabbitMqClientCorrelationInterceptor_Factory implements Factory<RabbitMqClientCorrelationInterceptor> {
  private final MembersInjector<RabbitMqClientCorrelationInterceptor> rabbitMqClientCorrelationInterceptorMembersInjector;

  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider;

  public RabbitMqClientCorrelationInterceptor_Factory(
      MembersInjector<RabbitMqClientCorrelationInterceptor>
          rabbitMqClientCorrelationInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider) {
    // These null checks are asserts, so they run only when assertions are enabled; otherwise a
    // null argument fails later, in get().
    assert rabbitMqClientCorrelationInterceptorMembersInjector != null;
    this.rabbitMqClientCorrelationInterceptorMembersInjector =
        rabbitMqClientCorrelationInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert injectionHelperProvider != null;
    this.injectionHelperProvider = injectionHelperProvider;
  }

  @Override
  public RabbitMqClientCorrelationInterceptor get() {
    // The constructor arguments are fetched on every call, and injectMembers applies member
    // injection to the new instance and returns it.
    return MembersInjectors.injectMembers(
        rabbitMqClientCorrelationInterceptorMembersInjector,
        new RabbitMqClientCorrelationInterceptor(argsProvider.get(), injectionHelperProvider.get()));
  }

  public static Factory<RabbitMqClientCorrelationInterceptor> create(
      MembersInjector<RabbitMqClientCorrelationInterceptor>
          rabbitMqClientCorrelationInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider) {
    return new RabbitMqClientCorrelationInterceptor_Factory(
        rabbitMqClientCorrelationInterceptorMembersInjector, argsProvider, injectionHelperProvider);
  }
}

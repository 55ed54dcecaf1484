/*
 * Builds RabbitMqExitPointInterceptor for the Dagger graph. get() takes a header helper from its
 * provider, constructs the interceptor with it, and then runs the members injector on the result.
 * Whether interceptors share one helper depends on how that provider is bound.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.rabbitmq;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class RabbitMqExitPointInterceptor_Factory implements Factory<RabbitMqExitPointInterceptor> {
  private final MembersInjector<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorMembersInjector;
  private final Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider;

  public RabbitMqExitPointInterceptor_Factory(
      MembersInjector<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorMembersInjector,
      Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider) {
    // These asserts run only when assertions are enabled, and otherwise null arguments are stored
    // unchecked.
    assert rabbitMqExitPointInterceptorMembersInjector != null;
    this.rabbitMqExitPointInterceptorMembersInjector = rabbitMqExitPointInterceptorMembersInjector;
    assert injectionHelperProvider != null;
    this.injectionHelperProvider = injectionHelperProvider;
  }

  @Override
  public RabbitMqExitPointInterceptor get() {
    return MembersInjectors.injectMembers(
        rabbitMqExitPointInterceptorMembersInjector,
        new RabbitMqExitPointInterceptor(injectionHelperProvider.get()));
  }

  public static Factory<RabbitMqExitPointInterceptor> create(
      MembersInjector<RabbitMqExitPointInterceptor> rabbitMqExitPointInterceptorMembersInjector,
      Provider<RabbitMqClientHeaderInjectionHelper> injectionHelperProvider) {
    return new RabbitMqExitPointInterceptor_Factory(
        rabbitMqExitPointInterceptorMembersInjector, injectionHelperProvider);
  }
}

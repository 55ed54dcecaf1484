/*
 * Builds KafkaConsumerV9LowLevelMethodInterceptor objects for dependency injection. Each get()
 * asks the configuration provider for a KafkaConfiguration, passes it to the interceptor
 * constructor, then runs the members injector on the new object before returning it. The
 * constructor only stores these two collaborators, and create() is a static shortcut to that
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaConsumerV9LowLevelMethodInterceptor_Factory implements
    Factory<KafkaConsumerV9LowLevelMethodInterceptor> {
  private final MembersInjector<KafkaConsumerV9LowLevelMethodInterceptor> kafkaConsumerV9LowLevelMethodInterceptorMembersInjector;

  private final Provider<KafkaConfiguration> configurationProvider;

  public KafkaConsumerV9LowLevelMethodInterceptor_Factory(
      MembersInjector<KafkaConsumerV9LowLevelMethodInterceptor> kafkaConsumerV9LowLevelMethodInterceptorMembersInjector,
      Provider<KafkaConfiguration> configurationProvider) {
    // These asserts run only when the JVM enables assertions; otherwise a null argument is stored
    // as is and fails with a NullPointerException the first time get() uses it.
    assert kafkaConsumerV9LowLevelMethodInterceptorMembersInjector != null;
    this.kafkaConsumerV9LowLevelMethodInterceptorMembersInjector =
        kafkaConsumerV9LowLevelMethodInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public KafkaConsumerV9LowLevelMethodInterceptor get() {
    // The constructor runs before field and method injection, so injected members are not yet set
    // while the constructor body executes.
    return MembersInjectors.injectMembers(
        kafkaConsumerV9LowLevelMethodInterceptorMembersInjector,
        new KafkaConsumerV9LowLevelMethodInterceptor(configurationProvider.get()));
  }

  public static Factory<KafkaConsumerV9LowLevelMethodInterceptor> create(
      MembersInjector<KafkaConsumerV9LowLevelMethodInterceptor> kafkaConsumerV9LowLevelMethodInterceptorMembersInjector,
      Provider<KafkaConfiguration> configurationProvider) {
    return new KafkaConsumerV9LowLevelMethodInterceptor_Factory(
        kafkaConsumerV9LowLevelMethodInterceptorMembersInjector,
        configurationProvider);
  }
}

/*
 * Creates KafkaConsumerV9LowLevelExitInterceptor instances for the injector: get takes a
 * KafkaConfiguration from its provider, constructs the interceptor with it, then applies the
 * members injector before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaConsumerV9LowLevelExitInterceptor_Factory implements Factory<KafkaConsumerV9LowLevelExitInterceptor> {
  private final MembersInjector<KafkaConsumerV9LowLevelExitInterceptor> kafkaConsumerV9LowLevelExitInterceptorMembersInjector;
  private final Provider<KafkaConfiguration> configurationProvider;

  public KafkaConsumerV9LowLevelExitInterceptor_Factory(MembersInjector<KafkaConsumerV9LowLevelExitInterceptor> kafkaConsumerV9LowLevelExitInterceptorMembersInjector, Provider<KafkaConfiguration> configurationProvider) {  
    // These checks run only when assertions are enabled; otherwise nulls are stored and fail later
    // when get dereferences them.
    assert kafkaConsumerV9LowLevelExitInterceptorMembersInjector != null;
    this.kafkaConsumerV9LowLevelExitInterceptorMembersInjector = kafkaConsumerV9LowLevelExitInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public KafkaConsumerV9LowLevelExitInterceptor get() {  
    // Members injection runs after construction, so injected fields are unavailable during the
    // constructor.
    return MembersInjectors.injectMembers(kafkaConsumerV9LowLevelExitInterceptorMembersInjector, new KafkaConsumerV9LowLevelExitInterceptor(configurationProvider.get()));
  }

  public static Factory<KafkaConsumerV9LowLevelExitInterceptor> create(MembersInjector<KafkaConsumerV9LowLevelExitInterceptor> kafkaConsumerV9LowLevelExitInterceptorMembersInjector, Provider<KafkaConfiguration> configurationProvider) {  
    return new KafkaConsumerV9LowLevelExitInterceptor_Factory(kafkaConsumerV9LowLevelExitInterceptorMembersInjector, configurationProvider);
  }
}

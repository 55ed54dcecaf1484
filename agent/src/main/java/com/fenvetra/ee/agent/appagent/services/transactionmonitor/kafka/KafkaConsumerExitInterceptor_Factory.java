/*
 * Creates KafkaConsumerExitInterceptor instances for the injector: get pulls a KafkaConfiguration
 * from its provider, passes it to the constructor, then runs the members injector over the new
 * object before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaConsumerExitInterceptor_Factory implements Factory<KafkaConsumerExitInterceptor> {
  private final MembersInjector<KafkaConsumerExitInterceptor> kafkaConsumerExitInterceptorMembersInjector;
  private final Provider<KafkaConfiguration> configurationProvider;

  public KafkaConsumerExitInterceptor_Factory(MembersInjector<KafkaConsumerExitInterceptor> kafkaConsumerExitInterceptorMembersInjector, Provider<KafkaConfiguration> configurationProvider) {  
    // These checks run only when assertions are enabled; without them, null arguments are accepted
    // here.
    assert kafkaConsumerExitInterceptorMembersInjector != null;
    this.kafkaConsumerExitInterceptorMembersInjector = kafkaConsumerExitInterceptorMembersInjector;
    assert configurationProvider != null;
    this.configurationProvider = configurationProvider;
  }

  @Override
  public KafkaConsumerExitInterceptor get() {  
    // Constructor injection happens first and members injection second, so injected members are
    // not yet set while the constructor runs.
    return MembersInjectors.injectMembers(kafkaConsumerExitInterceptorMembersInjector, new KafkaConsumerExitInterceptor(configurationProvider.get()));
  }

  public static Factory<KafkaConsumerExitInterceptor> create(MembersInjector<KafkaConsumerExitInterceptor> kafkaConsumerExitInterceptorMembersInjector, Provider<KafkaConfiguration> configurationProvider) {  
    return new KafkaConsumerExitInterceptor_Factory(kafkaConsumerExitInterceptorMembersInjector, configurationProvider);
  }
}

/*
 * Supplies KafkaConsumerSocketEventInterceptor to the injector. On get, it obtains a
 * NetvizSocketEntryRegistry from its provider, constructs the interceptor with it, and runs the
 * members injector on the result before returning it. The static create method is a shortcut for
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaConsumerSocketEventInterceptor_Factory implements Factory<KafkaConsumerSocketEventInterceptor> {
  private final MembersInjector<KafkaConsumerSocketEventInterceptor> kafkaConsumerSocketEventInterceptorMembersInjector;
  private final Provider<NetvizSocketEntryRegistry> socketEntryRegistryProvider;

  public KafkaConsumerSocketEventInterceptor_Factory(MembersInjector<KafkaConsumerSocketEventInterceptor> kafkaConsumerSocketEventInterceptorMembersInjector, Provider<NetvizSocketEntryRegistry> socketEntryRegistryProvider) {  
    // These checks run only when assertions are enabled; otherwise null arguments pass and the
    // fault surfaces only when get dereferences them.
    assert kafkaConsumerSocketEventInterceptorMembersInjector != null;
    this.kafkaConsumerSocketEventInterceptorMembersInjector = kafkaConsumerSocketEventInterceptorMembersInjector;
    assert socketEntryRegistryProvider != null;
    this.socketEntryRegistryProvider = socketEntryRegistryProvider;
  }

  @Override
  public KafkaConsumerSocketEventInterceptor get() {  
    // The registry provider is queried on every get. Whether all interceptors share one registry
    // depends on that provider's scoping.
    return MembersInjectors.injectMembers(kafkaConsumerSocketEventInterceptorMembersInjector, new KafkaConsumerSocketEventInterceptor(socketEntryRegistryProvider.get()));
  }

  public static Factory<KafkaConsumerSocketEventInterceptor> create(MembersInjector<KafkaConsumerSocketEventInterceptor> kafkaConsumerSocketEventInterceptorMembersInjector, Provider<NetvizSocketEntryRegistry> socketEntryRegistryProvider) {  
    return new KafkaConsumerSocketEventInterceptor_Factory(kafkaConsumerSocketEventInterceptorMembersInjector, socketEntryRegistryProvider);
  }
}

/*
 * Builds KafkaIteratorHasNextInterceptor objects for dependency injection. Each get() pulls one
 * value from each of the four providers, passes them to the interceptor constructor in the order
 * args, tms, configManager and netvizSocketEntryRegistry, then runs the members injector on the
 * new object and returns it. The constructor only checks and stores the injector and the
 * providers, and create() is a static shortcut to that constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.kafka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetvizSocketEntryRegistry;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class KafkaIteratorHasNextInterceptor_Factory implements
    Factory<KafkaIteratorHasNextInterceptor> {
  private final MembersInjector<KafkaIteratorHasNextInterceptor> kafkaIteratorHasNextInterceptorMembersInjector;

  /**
   * Providers are asked again on every get(), so each new interceptor receives whatever the
   * providers supply at that moment.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider;

  public KafkaIteratorHasNextInterceptor_Factory(
      MembersInjector<KafkaIteratorHasNextInterceptor> kafkaIteratorHasNextInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider) {
    // These asserts run only when the JVM enables assertions; otherwise a null argument is stored
    // and fails with a NullPointerException in get().
    assert kafkaIteratorHasNextInterceptorMembersInjector != null;
    this.kafkaIteratorHasNextInterceptorMembersInjector =
        kafkaIteratorHasNextInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert netvizSocketEntryRegistryProvider != null;
    this.netvizSocketEntryRegistryProvider = netvizSocketEntryRegistryProvider;
  }

  @Override
  public KafkaIteratorHasNextInterceptor get() {
    // The constructor runs before members injection, so injected fields are not yet set inside the
    // interceptor constructor or the superclass constructor it calls.
    return MembersInjectors.injectMembers(
        kafkaIteratorHasNextInterceptorMembersInjector,
        new KafkaIteratorHasNextInterceptor(
            argsProvider.get(), tmsProvider.get(), configManagerProvider.get(),
            netvizSocketEntryRegistryProvider.get()));
  }

  public static Factory<KafkaIteratorHasNextInterceptor> create(
      MembersInjector<KafkaIteratorHasNextInterceptor> kafkaIteratorHasNextInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider) {
    // Returns a new factory on each call; factories built from the same arguments do not share
    // state.
    return new KafkaIteratorHasNextInterceptor_Factory(
        kafkaIteratorHasNextInterceptorMembersInjector, argsProvider, tmsProvider,
        configManagerProvider, netvizSocketEntryRegistryProvider);
  }
}

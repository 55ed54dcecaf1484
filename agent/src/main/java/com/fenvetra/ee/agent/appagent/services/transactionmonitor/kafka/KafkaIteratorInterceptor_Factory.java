/*
 * Dagger factory that builds KafkaIteratorInterceptor from four providers and a members injector.
 * Each get() pulls a fresh value from every provider and passes them to the constructor in the
 * order args, tms, configManager, netviz registry. It then runs members injection on the new
 * object before returning it.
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

public final class KafkaIteratorInterceptor_Factory implements Factory<KafkaIteratorInterceptor> {
  /**
   * Applied after construction, so any field or method injection on the interceptor runs on a
   * fully built object.
   */
  private final MembersInjector<KafkaIteratorInterceptor> kafkaIteratorInterceptorMembersInjector;
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider;

  public KafkaIteratorInterceptor_Factory(
      MembersInjector<KafkaIteratorInterceptor> kafkaIteratorInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider) {
    // These asserts fire only when JVM assertions are enabled; otherwise a null provider surfaces
    // later, inside get().
    assert kafkaIteratorInterceptorMembersInjector != null;
    this.kafkaIteratorInterceptorMembersInjector = kafkaIteratorInterceptorMembersInjector;
    assert argsProvider != null;
    this.argsProvider = argsProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert netvizSocketEntryRegistryProvider != null;
    this.netvizSocketEntryRegistryProvider = netvizSocketEntryRegistryProvider;
  }

  /**
   * Every call constructs a new instance; the factory itself keeps none.
   */
  @Override
  public KafkaIteratorInterceptor get() {
    return MembersInjectors.injectMembers(
        kafkaIteratorInterceptorMembersInjector,
        new KafkaIteratorInterceptor(
            argsProvider.get(),
            tmsProvider.get(),
            configManagerProvider.get(),
            netvizSocketEntryRegistryProvider.get()));
  }

  /**
   * Equivalent to the constructor, with the result typed as Factory.
   */
  public static Factory<KafkaIteratorInterceptor> create(
      MembersInjector<KafkaIteratorInterceptor> kafkaIteratorInterceptorMembersInjector,
      Provider<AFTEPConstructorArgs> argsProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetvizSocketEntryRegistry> netvizSocketEntryRegistryProvider) {
    return new KafkaIteratorInterceptor_Factory(
        kafkaIteratorInterceptorMembersInjector,
        argsProvider,
        tmsProvider,
        configManagerProvider,
        netvizSocketEntryRegistryProvider);
  }
}

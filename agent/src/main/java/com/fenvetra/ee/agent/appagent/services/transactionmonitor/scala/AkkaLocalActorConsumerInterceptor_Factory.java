/*
 * Dagger factory for AkkaLocalActorConsumerInterceptor. Each get() calls all three providers, the
 * transaction monitoring service, the metrics reporter and the configuration, and passes the
 * results to the constructor in that order. It then runs member injection on the new object and
 * returns it. The constructor's asserts reject null arguments only when assertions are enabled,
 * and create is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka.AkkaConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class AkkaLocalActorConsumerInterceptor_Factory implements Factory<AkkaLocalActorConsumerInterceptor> {
  private final MembersInjector<AkkaLocalActorConsumerInterceptor> akkaLocalActorConsumerInterceptorMembersInjector;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<AkkaMetricsReporter> akkaMetricsReporterProvider;
  private final Provider<AkkaConfiguration> akkaConfigurationProvider;

  /**
   * The providers are stored as given; none is called until get().
   */
  public AkkaLocalActorConsumerInterceptor_Factory(
      MembersInjector<AkkaLocalActorConsumerInterceptor> akkaLocalActorConsumerInterceptorMembersInjector, 
      Provider<TransactionMonitoringService> tmsProvider, 
      Provider<AkkaMetricsReporter> akkaMetricsReporterProvider, 
      Provider<AkkaConfiguration> akkaConfigurationProvider) {
    assert akkaLocalActorConsumerInterceptorMembersInjector != null;
    this.akkaLocalActorConsumerInterceptorMembersInjector = akkaLocalActorConsumerInterceptorMembersInjector;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert akkaMetricsReporterProvider != null;
    this.akkaMetricsReporterProvider = akkaMetricsReporterProvider;
    assert akkaConfigurationProvider != null;
    this.akkaConfigurationProvider = akkaConfigurationProvider;
  }

  @Override
  public AkkaLocalActorConsumerInterceptor get() {
    // The constructor reads the transaction monitor from the service at once, so that provider's
    // result must be usable at this point; injection of members follows construction.
    return MembersInjectors.injectMembers(
        akkaLocalActorConsumerInterceptorMembersInjector, 
        new AkkaLocalActorConsumerInterceptor(tmsProvider.get(), akkaMetricsReporterProvider.get(), akkaConfigurationProvider.get()));
  }

  /**
   * Takes the same four arguments, in the same order, as the constructor it calls.
   */
  public static Factory<AkkaLocalActorConsumerInterceptor> create(
      MembersInjector<AkkaLocalActorConsumerInterceptor> akkaLocalActorConsumerInterceptorMembersInjector, 
      Provider<TransactionMonitoringService> tmsProvider, 
      Provider<AkkaMetricsReporter> akkaMetricsReporterProvider, 
      Provider<AkkaConfiguration> akkaConfigurationProvider) {    
    return new AkkaLocalActorConsumerInterceptor_Factory(akkaLocalActorConsumerInterceptorMembersInjector, tmsProvider, akkaMetricsReporterProvider, akkaConfigurationProvider);
  }
}

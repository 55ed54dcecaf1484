/*
 * Dagger factory for AkkaConfiguration: each get() builds a new instance from the current values
 * of its two providers.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.akka;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.scala.AkkaMetricsReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AkkaConfiguration_Factory implements Factory<AkkaConfiguration> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<AkkaMetricsReporter> akkaMetricsReporterProvider;

  public AkkaConfiguration_Factory(
      Provider<IConfigManager> configManagerProvider, 
      Provider<AkkaMetricsReporter> akkaMetricsReporterProvider) {  
    // Asserts are checked only when the JVM runs with assertions enabled. Otherwise a null
    // provider is accepted here and fails later in get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert akkaMetricsReporterProvider != null;
    this.akkaMetricsReporterProvider = akkaMetricsReporterProvider;
  }

  @Override
  public AkkaConfiguration get() {    return new AkkaConfiguration(configManagerProvider.get(), akkaMetricsReporterProvider.get());  }

  /**
   * Static entry point that wraps the two providers in a new factory.
   */
  public static Factory<AkkaConfiguration> create(
      Provider<IConfigManager> configManagerProvider, 
      Provider<AkkaMetricsReporter> akkaMetricsReporterProvider) {  
    return new AkkaConfiguration_Factory(configManagerProvider, akkaMetricsReporterProvider);
  }
}

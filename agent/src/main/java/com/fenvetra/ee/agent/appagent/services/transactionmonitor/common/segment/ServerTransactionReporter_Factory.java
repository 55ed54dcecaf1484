/*
 * Dagger factory that builds ServerTransactionReporter from six providers, one per constructor
 * argument. The providers are fixed at construction. Each get() call asks every provider for a
 * value in constructor order and passes them to a new ServerTransactionReporter. create is a
 * static entry point that only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.async2.ETELatencyCorrelationDelegator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ApplicationMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.ComponentMetricReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.TransactionMetricReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements dagger's Factory, so whoever holds it obtains reporters only through get().
 */
public final class ServerTransactionReporter_Factory implements Factory<ServerTransactionReporter> {
  /**
   * Each provider field supplies one constructor argument of ServerTransactionReporter and is read
   * only inside get().
   */
  private final Provider<ApplicationMetricReporter> applicationMetricReporterProvider;

  private final Provider<ComponentMetricReporter> componentMetricReporterProvider;

  private final Provider<TransactionMetricReporter> transactionMetricReporterProvider;

  private final Provider<BTThresholdCalculator> thresholdCalculatorProvider;

  private final Provider<ETELatencyCorrelationDelegator> eteLatencyCorrelationDelegatorProvider;

  private final Provider<IConfigManager> configManagerProvider;

  /**
   * Stores the providers. The asserts reject null providers only when the JVM runs with assertions
   * enabled; otherwise a null is kept and get() then throws a NullPointerException when it calls
   * that provider.
   */
  public ServerTransactionReporter_Factory(
      Provider<ApplicationMetricReporter> applicationMetricReporterProvider,
      Provider<ComponentMetricReporter> componentMetricReporterProvider,
      Provider<TransactionMetricReporter> transactionMetricReporterProvider,
      Provider<BTThresholdCalculator> thresholdCalculatorProvider,
      Provider<ETELatencyCorrelationDelegator> eteLatencyCorrelationDelegatorProvider,
      Provider<IConfigManager> configManagerProvider) {  
    assert applicationMetricReporterProvider != null;
    this.applicationMetricReporterProvider = applicationMetricReporterProvider;
    assert componentMetricReporterProvider != null;
    this.componentMetricReporterProvider = componentMetricReporterProvider;
    assert transactionMetricReporterProvider != null;
    this.transactionMetricReporterProvider = transactionMetricReporterProvider;
    assert thresholdCalculatorProvider != null;
    this.thresholdCalculatorProvider = thresholdCalculatorProvider;
    assert eteLatencyCorrelationDelegatorProvider != null;
    this.eteLatencyCorrelationDelegatorProvider = eteLatencyCorrelationDelegatorProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * Does no caching: each call yields a distinct reporter and calls every provider again, so the
   * collaborators it receives depend on each provider's own scoping.
   */
  @Override public ServerTransactionReporter get() {    
    return new ServerTransactionReporter(
        applicationMetricReporterProvider.get(),
        componentMetricReporterProvider.get(),
        transactionMetricReporterProvider.get(),
        thresholdCalculatorProvider.get(),
        eteLatencyCorrelationDelegatorProvider.get(),
        configManagerProvider.get());
  }

  /**
   * Static entry point that returns a new factory over the same six providers, with the same null
   * assertions as the constructor.
   */
  public static Factory<ServerTransactionReporter> create(
      Provider<ApplicationMetricReporter> applicationMetricReporterProvider,
      Provider<ComponentMetricReporter> componentMetricReporterProvider,
      Provider<TransactionMetricReporter> transactionMetricReporterProvider,
      Provider<BTThresholdCalculator> thresholdCalculatorProvider,
      Provider<ETELatencyCorrelationDelegator> eteLatencyCorrelationDelegatorProvider,
      Provider<IConfigManager> configManagerProvider) {  
    return new ServerTransactionReporter_Factory(
        applicationMetricReporterProvider,
        componentMetricReporterProvider,
        transactionMetricReporterProvider,
        thresholdCalculatorProvider,
        eteLatencyCorrelationDelegatorProvider,
        configManagerProvider);
  }
}

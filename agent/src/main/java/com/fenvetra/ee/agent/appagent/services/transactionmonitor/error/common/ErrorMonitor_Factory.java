/*
 * Dependency-injection factory that builds an ErrorMonitor from five providers, one for each
 * constructor argument, in the constructor's parameter order. The constructor stores the providers
 * and checks each is non-null only when Java assertions are enabled. get asks every provider for a
 * value and passes the results straight to the ErrorMonitor constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.logger.LoggerRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorMonitor_Factory implements Factory<ErrorMonitor> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<StackTraceHelper> stackTraceHelperProvider;
  private final Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider;
  private final Provider<ErrorRegistry> errorRegistryProvider;
  private final Provider<LoggerRuleApplier> loggerRuleApplierProvider;

  /**
   * Holds only providers; no dependency is resolved until get is called.
   */
  public ErrorMonitor_Factory(Provider<IConfigManager> configManagerProvider,
      Provider<StackTraceHelper> stackTraceHelperProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<ErrorRegistry> errorRegistryProvider,
      Provider<LoggerRuleApplier> loggerRuleApplierProvider) {
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert stackTraceHelperProvider != null;
    this.stackTraceHelperProvider = stackTraceHelperProvider;
    assert httpErrorCodeReporterProvider != null;
    this.httpErrorCodeReporterProvider = httpErrorCodeReporterProvider;
    assert errorRegistryProvider != null;
    this.errorRegistryProvider = errorRegistryProvider;
    assert loggerRuleApplierProvider != null;
    this.loggerRuleApplierProvider = loggerRuleApplierProvider;
  }

  @Override
  public ErrorMonitor get() {
    // Each call creates a new ErrorMonitor, which registers its own property listeners; nothing in
    // this class caches the instance.
    return new ErrorMonitor(configManagerProvider.get(), stackTraceHelperProvider.get(), httpErrorCodeReporterProvider.get(), errorRegistryProvider.get(), loggerRuleApplierProvider.get());
  }

  /**
   * Static entry point that only wraps the constructor, returning the result typed as the Factory
   * interface.
   */
  public static Factory<ErrorMonitor> create(Provider<IConfigManager> configManagerProvider,
      Provider<StackTraceHelper> stackTraceHelperProvider,
      Provider<HTTPErrorCodeReporter> httpErrorCodeReporterProvider,
      Provider<ErrorRegistry> errorRegistryProvider,
      Provider<LoggerRuleApplier> loggerRuleApplierProvider) {    return new ErrorMonitor_Factory(configManagerProvider, stackTraceHelperProvider, httpErrorCodeReporterProvider, errorRegistryProvider, loggerRuleApplierProvider);
  }
}

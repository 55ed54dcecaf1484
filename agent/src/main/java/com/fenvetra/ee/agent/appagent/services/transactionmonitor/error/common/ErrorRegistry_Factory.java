/*
 * Creates ErrorRegistry objects for dependency injection: the constructor stores five providers,
 * and get() pulls the config manager, scheduler manager, error processor and logger message
 * processor at once but passes the transaction monitoring service only as a lazy handle. get()
 * makes a new registry on every call and caches nothing, so each call also schedules that
 * registry's two fixed-rate tasks.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class ErrorRegistry_Factory implements Factory<ErrorRegistry> {
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<ErrorProcessor> errorProcessorProvider;
  private final Provider<LoggerMessageProcessor> loggerMessageProcessorProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;

  public ErrorRegistry_Factory(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<LoggerMessageProcessor> loggerMessageProcessorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null provider is
    // stored and fails later, inside get().
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert errorProcessorProvider != null;
    this.errorProcessorProvider = errorProcessorProvider;
    assert loggerMessageProcessorProvider != null;
    this.loggerMessageProcessorProvider = loggerMessageProcessorProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
  }

  @Override
  public ErrorRegistry get() {    
    // DoubleCheck.lazy delays resolving the service until the registry first calls tms.get() while
    // reporting an error, then reuses that one instance.
    return new ErrorRegistry(
        configManagerProvider.get(),
        schedulerManagerProvider.get(),
        errorProcessorProvider.get(),
        loggerMessageProcessorProvider.get(),
        DoubleCheck.lazy(tmsProvider));
  }

  /**
   * Same as calling the constructor; no registry is built until get() is called.
   */
  public static Factory<ErrorRegistry> create(
      Provider<IConfigManager> configManagerProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<ErrorProcessor> errorProcessorProvider,
      Provider<LoggerMessageProcessor> loggerMessageProcessorProvider,
      Provider<TransactionMonitoringService> tmsProvider) {    
    return new ErrorRegistry_Factory(
        configManagerProvider, 
        schedulerManagerProvider, 
        errorProcessorProvider, 
        loggerMessageProcessorProvider, 
        tmsProvider);
  }
}

/*
 * Dagger factory that builds an ErrorProcessor from eleven providers. create wraps the providers
 * in a factory, and each get call pulls a fresh value from each provider and passes it to the
 * ErrorProcessor constructor. The one exception is TransactionMonitoringService, which is handed
 * over as a lazy handle.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.error.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventGenerationServiceFactory;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.ADDRegistrationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.HTTPErrorCodeReporter;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Each field holds a provider rather than a value, so dependencies are resolved on every get call,
 * not when the factory is built.
 */
public final class ErrorProcessor_Factory implements Factory<ErrorProcessor> {
  private final Provider<ADDRegistrationChannel> addRegistrationChannelProvider;
  private final Provider<EventGenerationServiceFactory> eventServiceProvider;
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider;
  private final Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider;
  private final Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider;
  private final Provider<ErrorProcessor.EventCounter> eventCounterProvider;
  private final Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider;
  private final Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider;
  private final Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider;

  public ErrorProcessor_Factory(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<EventGenerationServiceFactory> eventServiceProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider,
      Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider,
      Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider,
      Provider<ErrorProcessor.EventCounter> eventCounterProvider,
      Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider,
      Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider,
      Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider) {  
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later, inside get.
    assert addRegistrationChannelProvider != null;
    this.addRegistrationChannelProvider = addRegistrationChannelProvider;
    assert eventServiceProvider != null;
    this.eventServiceProvider = eventServiceProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert errorCodeInterceptorHelperProvider != null;
    this.errorCodeInterceptorHelperProvider = errorCodeInterceptorHelperProvider;
    assert stackTraceErrorObjectFactoryProvider != null;
    this.stackTraceErrorObjectFactoryProvider = stackTraceErrorObjectFactoryProvider;
    assert internalErrorMetricHolderProvider != null;
    this.internalErrorMetricHolderProvider = internalErrorMetricHolderProvider;
    assert eventCounterProvider != null;
    this.eventCounterProvider = eventCounterProvider;
    assert unregisteredErrorRegistryProvider != null;
    this.unregisteredErrorRegistryProvider = unregisteredErrorRegistryProvider;
    assert registeredErrorRegistryProvider != null;
    this.registeredErrorRegistryProvider = registeredErrorRegistryProvider;
    assert purgedApplicationDiagnosticDataProvider != null;
    this.purgedApplicationDiagnosticDataProvider = purgedApplicationDiagnosticDataProvider;
  }

  /**
   * Builds a new ErrorProcessor on each call, so every get yields a separate instance unless an
   * outer scope caches it. The argument order must match the ErrorProcessor constructor exactly.
   * DoubleCheck.lazy defers resolving TransactionMonitoringService until the processor first asks
   * for it and then keeps that instance, so the service is not resolved while the processor is
   * being built.
   */
  @Override
  public ErrorProcessor get() {
    return new ErrorProcessor(
        addRegistrationChannelProvider.get(),
        eventServiceProvider.get(),
        DoubleCheck.lazy(tmsProvider),
        schedulerManagerProvider.get(),
        errorCodeInterceptorHelperProvider.get(),
        stackTraceErrorObjectFactoryProvider.get(),
        internalErrorMetricHolderProvider.get(),
        eventCounterProvider.get(),
        unregisteredErrorRegistryProvider.get(),
        registeredErrorRegistryProvider.get(),
        purgedApplicationDiagnosticDataProvider.get());
  }

  /**
   * Takes the same eleven providers in the same order as the constructor and only wraps them;
   * nothing is resolved until get is called.
   */
  public static Factory<ErrorProcessor> create(
      Provider<ADDRegistrationChannel> addRegistrationChannelProvider,
      Provider<EventGenerationServiceFactory> eventServiceProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<HTTPErrorCodeReporter> errorCodeInterceptorHelperProvider,
      Provider<StackTraceErrorObjectFactory> stackTraceErrorObjectFactoryProvider,
      Provider<InternalErrorMetricHolder> internalErrorMetricHolderProvider,
      Provider<ErrorProcessor.EventCounter> eventCounterProvider,
      Provider<ErrorProcessor.UnregisteredErrorRegistry> unregisteredErrorRegistryProvider,
      Provider<ErrorProcessor.RegisteredErrorRegistry> registeredErrorRegistryProvider,
      Provider<ErrorProcessor.PurgedApplicationDiagnosticData> purgedApplicationDiagnosticDataProvider) {  
    return new ErrorProcessor_Factory(
        addRegistrationChannelProvider,
        eventServiceProvider,
        tmsProvider,
        schedulerManagerProvider,
        errorCodeInterceptorHelperProvider,
        stackTraceErrorObjectFactoryProvider,
        internalErrorMetricHolderProvider,
        eventCounterProvider,
        unregisteredErrorRegistryProvider,
        registeredErrorRegistryProvider,
        purgedApplicationDiagnosticDataProvider);
  }
}

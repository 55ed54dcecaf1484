/*
 * Builds BusinessTransactionRegistry objects for dependency injection. It holds one javax.inject
 * Provider for each of the fourteen constructor arguments, plus a MembersInjector. Each get() call
 * asks every provider for a value and passes the values to the BusinessTransactionRegistry
 * constructor in a fixed order. It then runs member injection on the new object before returning
 * it. The static create method takes the same arguments as the constructor and just calls it. The
 * fields never change after construction, so one factory can serve any number of get() calls.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common;

import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.BackendRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.exitcall.ExitCallRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.federation.FederationMetadataRegistrationDelegate;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTOverflowCounter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.BTThresholdCalculator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * Because it implements the Dagger Factory interface, the injection graph can call get() wherever
 * a BusinessTransactionRegistry is needed.
 */
public final class BusinessTransactionRegistry_Factory implements Factory<BusinessTransactionRegistry> {
  /**
   * Runs after the constructor to fill the registry's injected fields or methods, which the
   * constructor call in get() does not set.
   */
  private final MembersInjector<BusinessTransactionRegistry>
      businessTransactionRegistryMembersInjector;
  /**
   * Each provider field feeds exactly one constructor parameter, and the field order matches the
   * argument order in get(). The fourteen provided types are all different, so a swapped argument
   * fails to compile instead of passing the wrong object.
   */
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IMetricHandler> metricHandlerProvider;
  private final Provider<IAgentDelegate> agentDelegateProvider;
  /**
   * Despite the field name, this supplies an EventHandler, the sixth constructor argument.
   */
  private final Provider<EventHandler> eventServiceProvider;
  private final Provider<BTLogger> btLoggerProvider;
  private final Provider<ExitCallRegistry> exitCallRegistryProvider;
  private final Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider;
  private final Provider<FederationMetadataRegistrationDelegate>
      metadataRegistrationDelegateProvider;
  private final Provider<BTRegistrationChannel> btRegistrationChannelProvider;
  /**
   * Supplies the BTOverflowCounter, the eleventh constructor argument.
   */
  private final Provider<BTOverflowCounter> counterProvider;
  private final Provider<BTThresholdCalculator> thresholdCalculatorProvider;
  private final Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider;
  private final Provider<PercentileMethodProperty> percentileMethodPropertyProvider;

  /**
   * Takes the same fifteen arguments, in the same order, as create(). Adding a registry dependency
   * means changing this list, create(), the fields and get() together.
   */
  public BusinessTransactionRegistry_Factory(
      MembersInjector<BusinessTransactionRegistry> businessTransactionRegistryMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<IAgentDelegate> agentDelegateProvider,
      Provider<EventHandler> eventServiceProvider,
      Provider<BTLogger> btLoggerProvider,
      Provider<ExitCallRegistry> exitCallRegistryProvider,
      Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider,
      Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider,
      Provider<BTRegistrationChannel> btRegistrationChannelProvider,
      Provider<BTOverflowCounter> counterProvider,
      Provider<BTThresholdCalculator> thresholdCalculatorProvider,
      Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider,
      Provider<PercentileMethodProperty> percentileMethodPropertyProvider) {
    // Assertions only run when the JVM is started with -ea. Without it, a null is stored silently
    // and only fails with a NullPointerException when get() first calls that provider.
    assert businessTransactionRegistryMembersInjector != null;
    this.businessTransactionRegistryMembersInjector = businessTransactionRegistryMembersInjector;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
    assert eventServiceProvider != null;
    this.eventServiceProvider = eventServiceProvider;
    assert btLoggerProvider != null;
    this.btLoggerProvider = btLoggerProvider;
    assert exitCallRegistryProvider != null;
    this.exitCallRegistryProvider = exitCallRegistryProvider;
    assert backendRegistrationDelegateProvider != null;
    this.backendRegistrationDelegateProvider = backendRegistrationDelegateProvider;
    assert metadataRegistrationDelegateProvider != null;
    this.metadataRegistrationDelegateProvider = metadataRegistrationDelegateProvider;
    assert btRegistrationChannelProvider != null;
    this.btRegistrationChannelProvider = btRegistrationChannelProvider;
    assert counterProvider != null;
    this.counterProvider = counterProvider;
    assert thresholdCalculatorProvider != null;
    this.thresholdCalculatorProvider = thresholdCalculatorProvider;
    assert btConfigUpdateHandlerProvider != null;
    this.btConfigUpdateHandlerProvider = btConfigUpdateHandlerProvider;
    assert percentileMethodPropertyProvider != null;
    this.percentileMethodPropertyProvider = percentileMethodPropertyProvider;
  }

  /**
   * Every call asks all providers again. Whether two registries share one dependency instance
   * depends on how each provider is scoped, not on this factory.
   */
  @Override 
  public BusinessTransactionRegistry get() {
    // Java evaluates the arguments left to right, so the providers are called from scheduler
    // manager through percentile property. injectMembers then returns the same new instance after
    // injecting it.
    return MembersInjectors.injectMembers(businessTransactionRegistryMembersInjector, new BusinessTransactionRegistry(schedulerManagerProvider.get(), configManagerProvider.get(), metricHandlerProvider.get(), agentDelegateProvider.get(), eventServiceProvider.get(), btLoggerProvider.get(), exitCallRegistryProvider.get(), backendRegistrationDelegateProvider.get(), metadataRegistrationDelegateProvider.get(), btRegistrationChannelProvider.get(), counterProvider.get(), thresholdCalculatorProvider.get(), btConfigUpdateHandlerProvider.get(), percentileMethodPropertyProvider.get()));
  }

  /**
   * Static entry point that simply forwards its arguments, unchanged and in order, to the
   * constructor.
   */
  public static Factory<BusinessTransactionRegistry> create(
      MembersInjector<BusinessTransactionRegistry> businessTransactionRegistryMembersInjector,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<IAgentDelegate> agentDelegateProvider,
      Provider<EventHandler> eventServiceProvider,
      Provider<BTLogger> btLoggerProvider,
      Provider<ExitCallRegistry> exitCallRegistryProvider,
      Provider<BackendRegistrationDelegate> backendRegistrationDelegateProvider,
      Provider<FederationMetadataRegistrationDelegate> metadataRegistrationDelegateProvider,
      Provider<BTRegistrationChannel> btRegistrationChannelProvider,
      Provider<BTOverflowCounter> counterProvider,
      Provider<BTThresholdCalculator> thresholdCalculatorProvider,
      Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider,
      Provider<PercentileMethodProperty> percentileMethodPropertyProvider) {  
    return new BusinessTransactionRegistry_Factory(businessTransactionRegistryMembersInjector, schedulerManagerProvider, configManagerProvider, metricHandlerProvider, agentDelegateProvider, eventServiceProvider, btLoggerProvider, exitCallRegistryProvider, backendRegistrationDelegateProvider, metadataRegistrationDelegateProvider, btRegistrationChannelProvider, counterProvider, thresholdCalculatorProvider, btConfigUpdateHandlerProvider, percentileMethodPropertyProvider);
  }
}

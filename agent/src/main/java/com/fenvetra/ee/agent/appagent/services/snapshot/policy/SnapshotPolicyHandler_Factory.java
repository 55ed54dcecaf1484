/*
 * Builds a new SnapshotPolicyHandler for Dagger injection by holding one javax.inject Provider per
 * handler constructor argument and resolving all of them together when get() is called. The
 * constructor and the static create() only store the providers, so no dependency is obtained until
 * get() runs. Each get() asks every provider again and constructs a fresh handler, so whether two
 * handlers share a dependency depends on how the provider that supplies it is scoped. The argument
 * order in get() has to match the SnapshotPolicyHandler constructor exactly, and create() has to
 * match this class's own constructor.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.policy;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.kernel.controller.events.EventHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.ThreadLocalManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataProcessor;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataQueue;
import com.fenvetra.ee.agent.appagent.services.snapshot.rsd.RequestSegmentDataReporter;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AnalyticsConfigState;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml.TransactionConfigChannel;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory so the injection graph can ask for a SnapshotPolicyHandler without
 * knowing its fifteen constructor dependencies.
 */
public final class SnapshotPolicyHandler_Factory implements Factory<SnapshotPolicyHandler> {
  /**
   * Each provider field pairs with one SnapshotPolicyHandler constructor parameter and is held
   * unresolved until get() needs it.
   */
  private final Provider<AgentKernel> agentKernelProvider;
  
  private final Provider<TransactionConfigChannel> transactionConfigChannelProvider;
  
  private final Provider<IConfigurationChannel> configChannelProvider;
  
  private final Provider<EventHandler> eventHandlerProvider;
  
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  
  private final Provider<IConfigManager> configManagerProvider;
  
  private final Provider<SensitiveDataScrubber> scrubberProvider;
  
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;
  
  private final Provider<ThreadLocalManager> tlmProvider;
  
  private final Provider<AnalyticsConfigState> analyticsConfigStateProvider;
  
  private final Provider<DevModeConfig> devModeConfigProvider;
  
  /**
   * The three request-segment-data providers supply the queue, processor and reporter that are
   * passed to the handler as separate arguments, in that order.
   */
  private final Provider<RequestSegmentDataQueue> rsdQueueProvider;
  
  private final Provider<RequestSegmentDataProcessor> rsdProcessorProvider;
  
  private final Provider<RequestSegmentDataReporter> rsdReporterProvider;
  
  /**
   * Supplies the SnapshotMetricHolder, which is the last constructor argument of the handler.
   */
  private final Provider<SnapshotMetricHolder> metricHolderProvider;
  
  /**
   * Parameters arrive in the same order as the handler's constructor parameters, and create()
   * forwards them positionally, so reordering one list without the others passes dependencies to
   * the wrong slots.
   */
  public SnapshotPolicyHandler_Factory(Provider<AgentKernel> agentKernelProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IConfigurationChannel> configChannelProvider, Provider<EventHandler> eventHandlerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<SensitiveDataScrubber> scrubberProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<ThreadLocalManager> tlmProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider, Provider<RequestSegmentDataProcessor> rsdProcessorProvider, Provider<RequestSegmentDataReporter> rsdReporterProvider, Provider<SnapshotMetricHolder> metricHolderProvider) {
    // The null checks run only when the JVM has assertions enabled; otherwise a null provider is
    // stored silently and fails with a NullPointerException at the first get().
    assert agentKernelProvider != null;
    this.agentKernelProvider = agentKernelProvider;
    assert transactionConfigChannelProvider != null;
    this.transactionConfigChannelProvider = transactionConfigChannelProvider;
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert scrubberProvider != null;
    this.scrubberProvider = scrubberProvider;
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
    assert tlmProvider != null;
    this.tlmProvider = tlmProvider;
    assert analyticsConfigStateProvider != null;
    this.analyticsConfigStateProvider = analyticsConfigStateProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert rsdQueueProvider != null;
    this.rsdQueueProvider = rsdQueueProvider;
    assert rsdProcessorProvider != null;
    this.rsdProcessorProvider = rsdProcessorProvider;
    assert rsdReporterProvider != null;
    this.rsdReporterProvider = rsdReporterProvider;
    assert metricHolderProvider != null;
    this.metricHolderProvider = metricHolderProvider;
  }
  
  /**
   * Resolves the providers in field order and hands the results straight to the handler
   * constructor, returning a new instance on every call.
   */
  public SnapshotPolicyHandler get() {
    return new SnapshotPolicyHandler(this.agentKernelProvider.get(), this.transactionConfigChannelProvider.get(), this.configChannelProvider.get(), this.eventHandlerProvider.get(), (IAgentSchedulerManager)this.schedulerManagerProvider.get(), this.configManagerProvider.get(), this.scrubberProvider.get(), this.btRegistryProvider.get(), this.tlmProvider.get(), this.analyticsConfigStateProvider.get(), this.devModeConfigProvider.get(), this.rsdQueueProvider.get(), this.rsdProcessorProvider.get(), this.rsdReporterProvider.get(), this.metricHolderProvider.get());
  }
  
  /**
   * Static entry point that returns the factory through the Factory interface type rather than the
   * concrete class, forwarding all fifteen providers unchanged.
   */
  public static Factory<SnapshotPolicyHandler> create(Provider<AgentKernel> agentKernelProvider, Provider<TransactionConfigChannel> transactionConfigChannelProvider, Provider<IConfigurationChannel> configChannelProvider, Provider<EventHandler> eventHandlerProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<SensitiveDataScrubber> scrubberProvider, Provider<BusinessTransactionRegistry> btRegistryProvider, Provider<ThreadLocalManager> tlmProvider, Provider<AnalyticsConfigState> analyticsConfigStateProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<RequestSegmentDataQueue> rsdQueueProvider, Provider<RequestSegmentDataProcessor> rsdProcessorProvider, Provider<RequestSegmentDataReporter> rsdReporterProvider, Provider<SnapshotMetricHolder> metricHolderProvider) {
    return new SnapshotPolicyHandler_Factory(agentKernelProvider, transactionConfigChannelProvider, configChannelProvider, eventHandlerProvider, schedulerManagerProvider, configManagerProvider, scrubberProvider, btRegistryProvider, tlmProvider, analyticsConfigStateProvider, devModeConfigProvider, rsdQueueProvider, rsdProcessorProvider, rsdReporterProvider, metricHolderProvider);
  }
}

/*
 * Dagger factory for RequestSegmentDataQueue. It stores one provider per constructor dependency,
 * and on each get call it asks every provider for its value and passes the ten results to the
 * queue's constructor. The dependencies cover configuration, metrics, outgoing REST requests, size
 * calculation, the RequestSegmentDataProcessor, a pending queue, a top-backends processor and the
 * business transaction registry. Nothing is cached here, so each get call constructs a new queue.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot.rsd;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentRESTRequestFactory;
import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IMetricHandler;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.BusinessTransactionRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.topk.TopBackendsProcessor;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RequestSegmentDataQueue_Factory implements Factory<RequestSegmentDataQueue> {
  /**
   * Providers are kept rather than their values, so each dependency is obtained only when get
   * runs.
   */
  private final Provider<IConfigurationChannel> configChannelProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<IMetricHandler> metricHandlerProvider;
  private final Provider<IAgentRESTRequestFactory> agentRESTRequestFactoryProvider;
  private final Provider<IAgentDelegate> agentDelegateProvider;
  private final Provider<RSDSizeCalculator> sizeCalculatorProvider;
  private final Provider<RequestSegmentDataProcessor> rsdProcessorProvider;
  private final Provider<PendingRSDQueue> pendingRSDQueueProvider;
  private final Provider<TopBackendsProcessor> topBackendsProcessorProvider;
  private final Provider<BusinessTransactionRegistry> btRegistryProvider;

  /**
   * Parameter order matches the queue constructor and the order in which create passes them.
   */
  public RequestSegmentDataQueue_Factory(
      Provider<IConfigurationChannel> configChannelProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<IMetricHandler> metricHandlerProvider,
      Provider<IAgentRESTRequestFactory> agentRESTRequestFactoryProvider,
      Provider<IAgentDelegate> agentDelegateProvider,
      Provider<RSDSizeCalculator> sizeCalculatorProvider,
      Provider<RequestSegmentDataProcessor> rsdProcessorProvider,
      Provider<PendingRSDQueue> pendingRSDQueueProvider,
      Provider<TopBackendsProcessor> topBackendsProcessorProvider,
      Provider<BusinessTransactionRegistry> btRegistryProvider) {  
    // Active only with JVM assertions enabled; without them a null provider is stored silently and
    // throws a NullPointerException when get calls it.
    assert configChannelProvider != null;
    this.configChannelProvider = configChannelProvider;  
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;  
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;  
    assert agentRESTRequestFactoryProvider != null;
    this.agentRESTRequestFactoryProvider = agentRESTRequestFactoryProvider;  
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;  
    assert sizeCalculatorProvider != null;
    this.sizeCalculatorProvider = sizeCalculatorProvider;  
    assert rsdProcessorProvider != null;
    this.rsdProcessorProvider = rsdProcessorProvider;  
    assert pendingRSDQueueProvider != null;
    this.pendingRSDQueueProvider = pendingRSDQueueProvider;  
    assert topBackendsProcessorProvider != null;
    this.topBackendsProcessorProvider = topBackendsProcessorProvider;  
    assert btRegistryProvider != null;
    this.btRegistryProvider = btRegistryProvider;
  }

  /**
   * Each provider's value goes into the constructor slot for its type, so a change to the queue
   * constructor's parameters must be mirrored in this call, the fields and create.
   */
  @Override public RequestSegmentDataQueue get() {  
    return new RequestSegmentDataQueue(
        configChannelProvider.get(),
        configManagerProvider.get(),
        metricHandlerProvider.get(),
        agentRESTRequestFactoryProvider.get(),
        agentDelegateProvider.get(),
        sizeCalculatorProvider.get(),
        rsdProcessorProvider.get(),
        pendingRSDQueueProvider.get(),
        topBackendsProcessorProvider.get(),
        btRegistryProvider.get());  
  }

  /**
   * Static entry point with the same parameters as the constructor, returning the instance typed
   * as Factory.
   */
  public static Factory<RequestSegmentDataQueue>
      create(
          Provider<IConfigurationChannel> configChannelProvider,
          Provider<IConfigManager> configManagerProvider,
          Provider<IMetricHandler> metricHandlerProvider,
          Provider<IAgentRESTRequestFactory> agentRESTRequestFactoryProvider,
          Provider<IAgentDelegate> agentDelegateProvider,
          Provider<RSDSizeCalculator> sizeCalculatorProvider,
          Provider<RequestSegmentDataProcessor> rsdProcessorProvider,
          Provider<PendingRSDQueue> pendingRSDQueueProvider,
          Provider<TopBackendsProcessor> topBackendsProcessorProvider,
          Provider<BusinessTransactionRegistry> btRegistryProvider) {  
    return new RequestSegmentDataQueue_Factory(
        configChannelProvider,
        configManagerProvider,
        metricHandlerProvider,
        agentRESTRequestFactoryProvider,
        agentDelegateProvider,
        sizeCalculatorProvider,
        rsdProcessorProvider,
        pendingRSDQueueProvider,
        topBackendsProcessorProvider,
        btRegistryProvider);  
  }
}

/*
 * Supplies TransactionConfigChannel instances to a Dagger object graph through the Factory
 * interface. The ten providers are stored at construction and are asked for their objects only
 * when get is called. Nine of them are resolved right away and passed to the channel constructor.
 * The TransactionMonitoringService provider is instead wrapped with DoubleCheck.lazy, so the
 * service is obtained only when the channel first asks for it. create is a static path to the same
 * constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.xml;

import com.fenvetra.ee.agent.appagent.kernel.nonboot.spi.IAgentDelegate;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.metrics.CrossAppMetricPropertyListener;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.DataGathererConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.config.businesstransaction.BTConfigUpdateHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint.ExitPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint.InfoPointRuleApplier;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.serviceendpoints.ServiceEndpointRegistry;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class TransactionConfigChannel_Factory implements Factory<TransactionConfigChannel> {
  /**
   * Kept as a provider so that get can hand the channel a deferred handle rather than a built
   * service.
   */
  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<InfoPointRuleApplier> infoPointRuleApplierProvider;

  private final Provider<ExitPointRuleApplier> exitPointRuleApplierProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<DataGathererConfiguration> dataGathererConfigurationProvider;

  private final Provider<IAgentDelegate> agentDelegateProvider;

  private final Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider;

  private final Provider<BCIFixerService> bciFixerServiceProvider;

  private final Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider;

  private final Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider;

  public TransactionConfigChannel_Factory(Provider<TransactionMonitoringService> tmsProvider,
                                          Provider<InfoPointRuleApplier> infoPointRuleApplierProvider,
                                          Provider<ExitPointRuleApplier> exitPointRuleApplierProvider,
                                          Provider<IConfigManager> configManagerProvider,
                                          Provider<DataGathererConfiguration> dataGathererConfigurationProvider,
                                          Provider<IAgentDelegate> agentDelegateProvider,
                                          Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider,
                                          Provider<BCIFixerService> bciFixerServiceProvider,
                                          Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider,
                                          Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider) {  
    // The asserts run only when assertions are enabled with -ea; otherwise a null provider is
    // stored as given.
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert infoPointRuleApplierProvider != null;
    this.infoPointRuleApplierProvider = infoPointRuleApplierProvider;
    assert exitPointRuleApplierProvider != null;
    this.exitPointRuleApplierProvider = exitPointRuleApplierProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert dataGathererConfigurationProvider != null;
    this.dataGathererConfigurationProvider = dataGathererConfigurationProvider;
    assert agentDelegateProvider != null;
    this.agentDelegateProvider = agentDelegateProvider;
    assert btConfigUpdateHandlerProvider != null;
    this.btConfigUpdateHandlerProvider = btConfigUpdateHandlerProvider;
    assert bciFixerServiceProvider != null;
    this.bciFixerServiceProvider = bciFixerServiceProvider;
    assert crossAppMetricPropertyListenerProvider != null;
    this.crossAppMetricPropertyListenerProvider = crossAppMetricPropertyListenerProvider;
    assert serviceEndpointRegistryProvider != null;
    this.serviceEndpointRegistryProvider = serviceEndpointRegistryProvider;
  }

  /**
   * Nothing is cached here. Each call builds a new channel and calls get on the nine non-lazy
   * providers, so whether those dependencies are shared depends on how each provider is scoped.
   */
  @Override public TransactionConfigChannel get() {  
    // DoubleCheck.lazy wraps the provider in a Lazy that calls it at most once, on the first
    // Lazy.get, and returns that same object afterwards. Argument order follows the
    // TransactionConfigChannel constructor.
    return new TransactionConfigChannel(
        DoubleCheck.lazy(tmsProvider),
        infoPointRuleApplierProvider.get(),
        exitPointRuleApplierProvider.get(),
        configManagerProvider.get(),
        dataGathererConfigurationProvider.get(),
        agentDelegateProvider.get(),
        btConfigUpdateHandlerProvider.get(),
        bciFixerServiceProvider.get(),
        crossAppMetricPropertyListenerProvider.get(),
        serviceEndpointRegistryProvider.get());
  }

  /**
   * Equivalent to calling the constructor, but the result is typed as Factory so callers depend
   * only on that interface.
   */
  public static Factory<TransactionConfigChannel> create(Provider<TransactionMonitoringService> tmsProvider,
                                                         Provider<InfoPointRuleApplier> infoPointRuleApplierProvider,
                                                         Provider<ExitPointRuleApplier> exitPointRuleApplierProvider,
                                                         Provider<IConfigManager> configManagerProvider,
                                                         Provider<DataGathererConfiguration> dataGathererConfigurationProvider,
                                                         Provider<IAgentDelegate> agentDelegateProvider,
                                                         Provider<BTConfigUpdateHandler> btConfigUpdateHandlerProvider,
                                                         Provider<BCIFixerService> bciFixerServiceProvider,
                                                         Provider<CrossAppMetricPropertyListener> crossAppMetricPropertyListenerProvider,
                                                         Provider<ServiceEndpointRegistry> serviceEndpointRegistryProvider) {  
    return new TransactionConfigChannel_Factory(
        tmsProvider,
        infoPointRuleApplierProvider,
        exitPointRuleApplierProvider,
        configManagerProvider,
        dataGathererConfigurationProvider,
        agentDelegateProvider,
        btConfigUpdateHandlerProvider,
        bciFixerServiceProvider,
        crossAppMetricPropertyListenerProvider,
        serviceEndpointRegistryProvider);
  }
}

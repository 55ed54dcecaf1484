/*
 * Supplies SegmentManager instances for dependency injection: the constructor stores five
 * providers, and each get() call asks every provider for a value and passes the results to the
 * SegmentManager constructor in a fixed order. The static create method builds the same factory
 * and returns it typed as the Factory interface.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.segment;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.agentdiagnostics.safety.InterceptorHealthMediator;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AsyncInstrumentationStrategy;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SegmentManager_Factory implements Factory<SegmentManager> {
  private final Provider<AsyncInstrumentationStrategy> strategyProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<InterceptorHealthMediator> healthMediatorProvider;
  private final Provider<ServerTransactionReporter> serverTransactionReporterProvider;
  private final Provider<IConfigManager> configManagerProvider;

  public SegmentManager_Factory(
      Provider<AsyncInstrumentationStrategy> strategyProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<InterceptorHealthMediator> healthMediatorProvider,
      Provider<ServerTransactionReporter> serverTransactionReporterProvider,
      Provider<IConfigManager> configManagerProvider) {  
    // These null checks run only when the JVM has assertions enabled; without them a null provider
    // is stored and the NullPointerException appears only when get() calls it.
    assert strategyProvider != null;
    this.strategyProvider = strategyProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert healthMediatorProvider != null;
    this.healthMediatorProvider = healthMediatorProvider;
    assert serverTransactionReporterProvider != null;
    this.serverTransactionReporterProvider = serverTransactionReporterProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  /**
   * Builds a new SegmentManager on every call; whether its dependencies are new or shared depends
   * only on the providers that were passed in.
   */
  @Override public SegmentManager get() {  
    return new SegmentManager(strategyProvider.get(), schedulerManagerProvider.get(), healthMediatorProvider.get(), serverTransactionReporterProvider.get(), configManagerProvider.get());
  }

  /**
   * Equivalent to calling the constructor, but the result is typed as Factory<SegmentManager>.
   */
  public static Factory<SegmentManager> create(
      Provider<AsyncInstrumentationStrategy> strategyProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider,
      Provider<InterceptorHealthMediator> healthMediatorProvider,
      Provider<ServerTransactionReporter> serverTransactionReporterProvider,
      Provider<IConfigManager> configManagerProvider) {  
    return new SegmentManager_Factory(strategyProvider, schedulerManagerProvider, healthMediatorProvider, serverTransactionReporterProvider, configManagerProvider);
  }
}

/*
 * Builds LiveModeOperationsHandler instances for Dagger from one provider per constructor argument
 * plus a members injector. Each get call pulls the scheduler manager, agent properties, BCI engine
 * and configuration channel from their providers at that moment. It wraps the transaction
 * monitoring service provider in DoubleCheck.lazy instead of resolving it, constructs the handler
 * and then runs member injection on it. The static create method only forwards its arguments to
 * the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.transientoperations;

import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentProperties;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigurationChannel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class LiveModeOperationsHandler_Factory implements Factory<LiveModeOperationsHandler> {
  private final MembersInjector<LiveModeOperationsHandler> liveModeOperationsHandlerMembersInjector;

  private final Provider<IAgentSchedulerManager> managerProvider;

  private final Provider<TransactionMonitoringService> tmsProvider;

  private final Provider<IAgentProperties> agentPropertiesProvider;

  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<IConfigurationChannel> configurationChannelProvider;

  public LiveModeOperationsHandler_Factory(
      MembersInjector<LiveModeOperationsHandler> liveModeOperationsHandlerMembersInjector,
      Provider<IAgentSchedulerManager> managerProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentProperties> agentPropertiesProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigurationChannel> configurationChannelProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // goes unnoticed until get uses it.
    assert liveModeOperationsHandlerMembersInjector != null;
    this.liveModeOperationsHandlerMembersInjector = liveModeOperationsHandlerMembersInjector;
    assert managerProvider != null;
    this.managerProvider = managerProvider;
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert agentPropertiesProvider != null;
    this.agentPropertiesProvider = agentPropertiesProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configurationChannelProvider != null;
    this.configurationChannelProvider = configurationChannelProvider;
  }

  @Override
  public LiveModeOperationsHandler get() {
    return MembersInjectors.injectMembers(
        liveModeOperationsHandlerMembersInjector,
        new LiveModeOperationsHandler(
            managerProvider.get(),
            DoubleCheck.lazy(tmsProvider),
            agentPropertiesProvider.get(),
            bciEngineProvider.get(),
            configurationChannelProvider.get()));
  }

  public static Factory<LiveModeOperationsHandler> create(
      MembersInjector<LiveModeOperationsHandler> liveModeOperationsHandlerMembersInjector,
      Provider<IAgentSchedulerManager> managerProvider,
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<IAgentProperties> agentPropertiesProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigurationChannel> configurationChannelProvider) {
    return new LiveModeOperationsHandler_Factory(
        liveModeOperationsHandlerMembersInjector,
        managerProvider,
        tmsProvider,
        agentPropertiesProvider,
        bciEngineProvider,
        configurationChannelProvider);
  }
}

/*
 * Builds `TransactionSnapshotService` instances for Dagger. It holds one `Provider` for each
 * constructor argument, plus a `MembersInjector`. Each `get()` pulls a value from every provider,
 * passes them to the service constructor in a fixed order, then runs member injection on the new
 * object and returns it. `create` is a static shortcut to the constructor, so callers can build
 * the factory without naming its class.
 */
package com.fenvetra.ee.agent.appagent.services.snapshot;

import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.snapshot.policy.SnapshotPolicyHandler;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.DevModeConfig;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class TransactionSnapshotService_Factory implements Factory<TransactionSnapshotService> {
  /**
   * Runs after construction, so any injected fields or methods on the service are filled only once
   * the constructor has finished.
   */
  private final MembersInjector<TransactionSnapshotService> transactionSnapshotServiceMembersInjector;
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;
  private final Provider<AgentKernel> kernelProvider;
  private final Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider;
  private final Provider<TransactionSnapshotServiceConfig> tsscProvider;
  private final Provider<DevModeConfig> devModeConfigProvider;
  private final Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider;

  public TransactionSnapshotService_Factory(MembersInjector<TransactionSnapshotService> transactionSnapshotServiceMembersInjector, Provider<IBCIEngineService> bciEngineServiceProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AgentKernel> kernelProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<TransactionSnapshotServiceConfig> tsscProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider) {  
    // These checks run only when the JVM has assertions enabled. Otherwise a null provider is
    // stored as-is and only fails at the first `get()`.
    assert transactionSnapshotServiceMembersInjector != null;
    this.transactionSnapshotServiceMembersInjector = transactionSnapshotServiceMembersInjector;
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
    assert kernelProvider != null;
    this.kernelProvider = kernelProvider;
    assert mBeanRegistrationManagerProvider != null;
    this.mBeanRegistrationManagerProvider = mBeanRegistrationManagerProvider;
    assert tsscProvider != null;
    this.tsscProvider = tsscProvider;
    assert devModeConfigProvider != null;
    this.devModeConfigProvider = devModeConfigProvider;
    assert snapshotPolicyHandlerProvider != null;
    this.snapshotPolicyHandlerProvider = snapshotPolicyHandlerProvider;
  }

  /**
   * Every call asks each provider again, so whether two services share a dependency depends on how
   * each provider is scoped. The argument order must match the `TransactionSnapshotService`
   * constructor, and member injection runs on the fully built instance.
   */
  @Override public TransactionSnapshotService get() {  
    return MembersInjectors.injectMembers(transactionSnapshotServiceMembersInjector, new TransactionSnapshotService(bciEngineServiceProvider.get(), schedulerManagerProvider.get(), kernelProvider.get(), mBeanRegistrationManagerProvider.get(), tsscProvider.get(), devModeConfigProvider.get(), snapshotPolicyHandlerProvider.get()));
  }

  /**
   * Takes the same arguments as the constructor and returns a new, unshared factory on each call.
   */
  public static Factory<TransactionSnapshotService> create(MembersInjector<TransactionSnapshotService> transactionSnapshotServiceMembersInjector, Provider<IBCIEngineService> bciEngineServiceProvider, Provider<IAgentSchedulerManager> schedulerManagerProvider, Provider<AgentKernel> kernelProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<TransactionSnapshotServiceConfig> tsscProvider, Provider<DevModeConfig> devModeConfigProvider, Provider<SnapshotPolicyHandler> snapshotPolicyHandlerProvider) {  
    return new TransactionSnapshotService_Factory(transactionSnapshotServiceMembersInjector, bciEngineServiceProvider, schedulerManagerProvider, kernelProvider, mBeanRegistrationManagerProvider, tsscProvider, devModeConfigProvider, snapshotPolicyHandlerProvider);
  }
}

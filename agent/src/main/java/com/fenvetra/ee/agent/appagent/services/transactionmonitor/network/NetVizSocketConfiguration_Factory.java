/*
 * Builds NetVizSocketConfiguration objects for the dependency injection framework. It keeps one
 * provider for each constructor argument and asks each one for its value each time an instance is
 * requested.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.netviz.NetVizExitNotificationHandler;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class NetVizSocketConfiguration_Factory implements Factory<NetVizSocketConfiguration> {
  private final Provider<NetVizSocketRuleApplier> socketRuleApplierProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<NetVizExitNotificationHandler> handlerProvider;

  public NetVizSocketConfiguration_Factory(
      Provider<NetVizSocketRuleApplier> socketRuleApplierProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetVizExitNotificationHandler> handlerProvider) {
    // These checks run only with Java assertions enabled; otherwise a null provider fails later,
    // on the first get().
    assert socketRuleApplierProvider != null;
    this.socketRuleApplierProvider = socketRuleApplierProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert handlerProvider != null;
    this.handlerProvider = handlerProvider;
  }

  @Override
  public NetVizSocketConfiguration get() {
    // A new instance is made on every call. The providers are asked in constructor order: rule
    // applier, config manager, then handler. Because the constructor registers the object as a
    // config listener, each call adds another listener.
    return new NetVizSocketConfiguration(
        socketRuleApplierProvider.get(), configManagerProvider.get(), handlerProvider.get());
  }

  public static Factory<NetVizSocketConfiguration> create(
      Provider<NetVizSocketRuleApplier> socketRuleApplierProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<NetVizExitNotificationHandler> handlerProvider) {
    return new NetVizSocketConfiguration_Factory(
        socketRuleApplierProvider, configManagerProvider, handlerProvider);
  }
}

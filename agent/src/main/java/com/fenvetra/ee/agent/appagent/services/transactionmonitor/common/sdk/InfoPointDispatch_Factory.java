/*
 * Builds InfoPointDispatch instances for Dagger. get() pulls a MetricHandler and an
 * IBCIEngineService from their providers and passes them to the constructor. It then runs the
 * members injector on the new object before returning it. This factory keeps no instance, so each
 * get() call builds a new one.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk;

import com.fenvetra.ee.agent.appagent.kernel.controller.metrics.MetricHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class InfoPointDispatch_Factory implements Factory<InfoPointDispatch> {
  private final MembersInjector<InfoPointDispatch> infoPointDispatchMembersInjector;
  private final Provider<MetricHandler> metricHandlerProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public InfoPointDispatch_Factory(
      MembersInjector<InfoPointDispatch> infoPointDispatchMembersInjector,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    // These asserts run only when the JVM has assertions enabled; otherwise a null argument is
    // stored and fails later when get() dereferences it.
    assert infoPointDispatchMembersInjector != null;
    this.infoPointDispatchMembersInjector = infoPointDispatchMembersInjector;
    assert metricHandlerProvider != null;
    this.metricHandlerProvider = metricHandlerProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public InfoPointDispatch get() {
    // Field and method injection happen after construction, so injected members are not yet set
    // while the constructor runs.
    return MembersInjectors.injectMembers(
        infoPointDispatchMembersInjector,
        new InfoPointDispatch(metricHandlerProvider.get(), bciEngineProvider.get()));
  }

  public static Factory<InfoPointDispatch> create(
      MembersInjector<InfoPointDispatch> infoPointDispatchMembersInjector,
      Provider<MetricHandler> metricHandlerProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    return new InfoPointDispatch_Factory(
        infoPointDispatchMembersInjector, metricHandlerProvider, bciEngineProvider);
  }
}

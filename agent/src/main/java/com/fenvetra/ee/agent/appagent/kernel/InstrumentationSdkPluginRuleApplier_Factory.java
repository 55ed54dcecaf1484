/*
 * Builds InstrumentationSdkPluginRuleApplier for Dagger from twelve javax.inject Providers, one
 * per constructor argument of the applier. The static create method and the public constructor
 * both only store the providers. get resolves every provider in constructor parameter order and
 * calls the applier's constructor. get does no caching itself, so each call creates a new applier
 * and repeats its constructor work of listener registration and dispatch binding.
 */
package com.fenvetra.ee.agent.appagent.kernel;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitEndDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessConsumer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitInProcessProducer;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.AsyncExitStartDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.DataCollectorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.EntryDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.ExitDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.GenericInterceptorDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.InfoPointDispatch;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.sdk.MidDataCollectorDispatch;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so the object graph can call get whenever it needs an applier.
 */
public final class InstrumentationSdkPluginRuleApplier_Factory implements Factory<InstrumentationSdkPluginRuleApplier> {
  /**
   * Each provider field matches one applier constructor parameter; they are held unresolved until
   * get runs.
   */
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<DataCollectorDispatch> dataCollectorDispatchProvider;
  private final Provider<InfoPointDispatch> infoPointDispatchProvider;
  private final Provider<GenericInterceptorDispatch> genericInterceptorDispatchProvider;
  private final Provider<MidDataCollectorDispatch> midDataCollectorDispatchProvider;
  private final Provider<EntryDispatch> entryDispatchProvider;
  private final Provider<ExitDispatch> exitDispatchProvider;
  private final Provider<AsyncExitStartDispatch> asyncExitStartDispatchProvider;
  private final Provider<AsyncExitEndDispatch> asyncExitEndDispatchProvider;
  private final Provider<AsyncExitInProcessProducer> asyncExitInProcessProducerProvider;
  private final Provider<AsyncExitInProcessConsumer> asyncExitInProcessConsumerProvider;

  /**
   * The asserts run only when the JVM has assertions enabled; otherwise a null provider is stored
   * and fails later, with a NullPointerException when get calls it.
   */
  public InstrumentationSdkPluginRuleApplier_Factory(Provider<IBCIEngineService> bciEngineProvider, Provider<IConfigManager> configManagerProvider, Provider<DataCollectorDispatch> dataCollectorDispatchProvider, Provider<InfoPointDispatch> infoPointDispatchProvider, Provider<GenericInterceptorDispatch> genericInterceptorDispatchProvider, Provider<MidDataCollectorDispatch> midDataCollectorDispatchProvider, Provider<EntryDispatch> entryDispatchProvider, Provider<ExitDispatch> exitDispatchProvider, Provider<AsyncExitStartDispatch> asyncExitStartDispatchProvider, Provider<AsyncExitEndDispatch> asyncExitEndDispatchProvider, Provider<AsyncExitInProcessProducer> asyncExitInProcessProducerProvider, Provider<AsyncExitInProcessConsumer> asyncExitInProcessConsumerProvider) {
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert dataCollectorDispatchProvider != null;
    this.dataCollectorDispatchProvider = dataCollectorDispatchProvider;
    assert infoPointDispatchProvider != null;
    this.infoPointDispatchProvider = infoPointDispatchProvider;
    assert genericInterceptorDispatchProvider != null;
    this.genericInterceptorDispatchProvider = genericInterceptorDispatchProvider;
    assert midDataCollectorDispatchProvider != null;
    this.midDataCollectorDispatchProvider = midDataCollectorDispatchProvider;
    assert entryDispatchProvider != null;
    this.entryDispatchProvider = entryDispatchProvider;
    assert exitDispatchProvider != null;
    this.exitDispatchProvider = exitDispatchProvider;
    assert asyncExitStartDispatchProvider != null;
    this.asyncExitStartDispatchProvider = asyncExitStartDispatchProvider;
    assert asyncExitEndDispatchProvider != null;
    this.asyncExitEndDispatchProvider = asyncExitEndDispatchProvider;
    assert asyncExitInProcessProducerProvider != null;
    this.asyncExitInProcessProducerProvider = asyncExitInProcessProducerProvider;
    assert asyncExitInProcessConsumerProvider != null;
    this.asyncExitInProcessConsumerProvider = asyncExitInProcessConsumerProvider;
  }

  /**
   * Every call resolves all twelve providers before constructing, so any instance those providers
   * create is made before the applier's constructor runs.
   */
  @Override
  public InstrumentationSdkPluginRuleApplier get() {
    // The argument order must match the applier constructor's parameter list exactly, starting
    // with the BCI engine and config manager and ending with the in-process producer and consumer
    // dispatches.
    return new InstrumentationSdkPluginRuleApplier(bciEngineProvider.get(), configManagerProvider.get(), dataCollectorDispatchProvider.get(), infoPointDispatchProvider.get(), genericInterceptorDispatchProvider.get(), midDataCollectorDispatchProvider.get(), entryDispatchProvider.get(), exitDispatchProvider.get(), asyncExitStartDispatchProvider.get(), asyncExitEndDispatchProvider.get(), asyncExitInProcessProducerProvider.get(), asyncExitInProcessConsumerProvider.get());
  }

  /**
   * Static equivalent of the constructor, returned as the Factory interface type so callers don't
   * depend on this concrete class.
   */
  public static Factory<InstrumentationSdkPluginRuleApplier> create(Provider<IBCIEngineService> bciEngineProvider, Provider<IConfigManager> configManagerProvider, Provider<DataCollectorDispatch> dataCollectorDispatchProvider, Provider<InfoPointDispatch> infoPointDispatchProvider, Provider<GenericInterceptorDispatch> genericInterceptorDispatchProvider, Provider<MidDataCollectorDispatch> midDataCollectorDispatchProvider, Provider<EntryDispatch> entryDispatchProvider, Provider<ExitDispatch> exitDispatchProvider, Provider<AsyncExitStartDispatch> asyncExitStartDispatchProvider, Provider<AsyncExitEndDispatch> asyncExitEndDispatchProvider, Provider<AsyncExitInProcessProducer> asyncExitInProcessProducerProvider, Provider<AsyncExitInProcessConsumer> asyncExitInProcessConsumerProvider) {
    return new InstrumentationSdkPluginRuleApplier_Factory(bciEngineProvider, configManagerProvider, dataCollectorDispatchProvider, infoPointDispatchProvider, genericInterceptorDispatchProvider, midDataCollectorDispatchProvider, entryDispatchProvider, exitDispatchProvider, asyncExitStartDispatchProvider, asyncExitEndDispatchProvider, asyncExitInProcessProducerProvider, asyncExitInProcessConsumerProvider);
  }
}

/*
 * Dagger factory for the module's getClassTransformation provider method. It holds the module and
 * one Provider per argument. Each get() pulls current values from those providers, wraps the BCI
 * engine provider in a Lazy and calls the module method. This factory caches nothing itself, so
 * every get() call builds a new ClassTransformation.
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IClassTransformation;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.Preconditions;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class ClassTransformationModule_GetClassTransformationFactory implements Factory<IClassTransformation> {
  private final ClassTransformationModule module;
  private final Provider<Instrumentation> instrumentationProvider;
  private final Provider<IBCIEngineService> bciEngineRefProvider;
  private final Provider<IAgentEventDataHandler> eventHandlerProvider;
  private final Provider<IMemoryLimitCheck> memoryLimitCheckProvider;
  private final Provider<IAgentSchedulerManager> schedulerManagerProvider;

  public ClassTransformationModule_GetClassTransformationFactory(
      ClassTransformationModule module,
      Provider<Instrumentation> instrumentationProvider,
      Provider<IBCIEngineService> bciEngineRefProvider,
      Provider<IAgentEventDataHandler> eventHandlerProvider,
      Provider<IMemoryLimitCheck> memoryLimitCheckProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    // These assertions only fire when the JVM runs with assertions enabled; otherwise a null
    // provider is stored without any check.
    assert module != null;
    this.module = module;
    assert instrumentationProvider != null;
    this.instrumentationProvider = instrumentationProvider;
    assert bciEngineRefProvider != null;
    this.bciEngineRefProvider = bciEngineRefProvider;
    assert eventHandlerProvider != null;
    this.eventHandlerProvider = eventHandlerProvider;
    assert memoryLimitCheckProvider != null;
    this.memoryLimitCheckProvider = memoryLimitCheckProvider;
    assert schedulerManagerProvider != null;
    this.schedulerManagerProvider = schedulerManagerProvider;
  }

  @Override
  public IClassTransformation get() {  
    // DoubleCheck.lazy defers the engine lookup until the Lazy is first read, then keeps that
    // instance. If the module returns null, checkNotNull throws NullPointerException with the
    // given message.
    return Preconditions.checkNotNull(
        module.getClassTransformation(instrumentationProvider.get(), DoubleCheck.lazy(bciEngineRefProvider), eventHandlerProvider.get(), memoryLimitCheckProvider.get(), schedulerManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * Static entry point that forwards its arguments unchanged to the constructor.
   */
  public static Factory<IClassTransformation> create(
      ClassTransformationModule module,
      Provider<Instrumentation> instrumentationProvider,
      Provider<IBCIEngineService> bciEngineRefProvider,
      Provider<IAgentEventDataHandler> eventHandlerProvider,
      Provider<IMemoryLimitCheck> memoryLimitCheckProvider,
      Provider<IAgentSchedulerManager> schedulerManagerProvider) {  
    return new ClassTransformationModule_GetClassTransformationFactory(module, instrumentationProvider, bciEngineRefProvider, eventHandlerProvider, memoryLimitCheckProvider, schedulerManagerProvider);
  }
}

/*
 * Builds BCIEngineService instances for Dagger dependency injection: it keeps one Provider per
 * constructor argument and, on each get(), asks every Provider for a value and passes the values
 * positionally to a new BCIEngineService. get() always constructs a new service object. Whether
 * the objects handed to it are shared or fresh depends on each Provider, not on this factory. The
 * static create method and the public constructor take the same seventeen Providers in the same
 * order, and that order has to stay identical to the argument order in get().
 */
package com.fenvetra.ee.agent.appagent.services.bciengine;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentDelegateBase;
import com.fenvetra.ee.agent.appagent.kernel.spi.IAgentEnvironment;
import com.fenvetra.ee.agent.appagent.kernel.spi.IClassLoaderProvider;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IAgentEventDataHandler;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineMetricHolder;
import com.fenvetra.ee.agent.appagent.services.bciengine.transformation.java9.Java9ClassTransformerFactory;
import com.fenvetra.ee.agent.appagent.services.jmxservice.IMBeanRegistrationManager;
import com.fenvetra.ee.agent.appagent.services.management.memory.IMemoryLimitCheck;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.debug.spi.IAgentDebugEventSenderBase;
import com.fenvetra.ee.agent.util.classloader.BootStrapClassLoaderProxy;

import dagger.internal.Factory;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, which is a Provider, so code that needs a BCIEngineService calls
 * get() on it.
 */
public final class BCIEngineService_Factory implements Factory<BCIEngineService> {
  /**
   * There is one Provider field for each BCIEngineService constructor argument, listed in the same
   * order in which get() passes the values.
   */
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<Instrumentation> instrumentationProvider;
  private final Provider<IConfigManager> configManagerProvider;
  /**
   * Typed as Provider<TranformationInfoCache>; its value is passed as the fourth argument to
   * BCIEngineService.
   */
  private final Provider<TranformationInfoCache> tranformationIdGeneratorProvider;
  private final Provider<InstrumentationHandler> instrumentationHandlerProvider;
  private final Provider<IAgentEventDataHandler> agentEventHandlerProvider;
  private final Provider<IEarlyRuleApplier> earlyRuleApplierProvider;
  private final Provider<IBCIEngineMetricHolder> metricHolderProvider;
  private final Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider;
  private final Provider<IAgentEnvironment> agentEnvironmentProvider;
  private final Provider<IAgentDebugEventSenderBase> debugEventSenderProvider;
  private final Provider<IMemoryLimitCheck> memoryLimitCheckProvider;
  private final Provider<IAgentDelegateBase> agentDelegateBaseProvider;
  /**
   * The Java 9 utility, the Java 9 transformer factory and the bootstrap loader proxy are fetched
   * like every other dependency, on each get() call.
   */
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<Java9ClassTransformerFactory> java9ClassTransformerFactoryProvider;
  private final Provider<BootStrapClassLoaderProxy> bootStrapClassLoaderProxyProvider;
  /**
   * Supplies the IClassLoaderProvider passed as the last constructor argument.
   */
  private final Provider<IClassLoaderProvider> classLoaderProvider;

  /**
   * Only stores the Providers; no Provider is asked for a value until get() runs.
   */
  public BCIEngineService_Factory(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<Instrumentation> instrumentationProvider, Provider<IConfigManager> configManagerProvider, Provider<TranformationInfoCache> tranformationIdGeneratorProvider, Provider<InstrumentationHandler> instrumentationHandlerProvider, Provider<IAgentEventDataHandler> agentEventHandlerProvider, Provider<IEarlyRuleApplier> earlyRuleApplierProvider, Provider<IBCIEngineMetricHolder> metricHolderProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentEnvironment> agentEnvironmentProvider, Provider<IAgentDebugEventSenderBase> debugEventSenderProvider, Provider<IMemoryLimitCheck> memoryLimitCheckProvider, Provider<IAgentDelegateBase> agentDelegateBaseProvider, Provider<IJava9Util> java9UtilProvider, Provider<Java9ClassTransformerFactory> java9ClassTransformerFactoryProvider, Provider<BootStrapClassLoaderProxy> bootStrapClassLoaderProxyProvider, Provider<IClassLoaderProvider> classLoaderProvider) {  
    // These asserts run only when the JVM has assertions enabled. Without them, a null Provider is
    // stored as it is and fails with NullPointerException at the first get().
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert instrumentationProvider != null;
    this.instrumentationProvider = instrumentationProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert tranformationIdGeneratorProvider != null;
    this.tranformationIdGeneratorProvider = tranformationIdGeneratorProvider;
    assert instrumentationHandlerProvider != null;
    this.instrumentationHandlerProvider = instrumentationHandlerProvider;
    assert agentEventHandlerProvider != null;
    this.agentEventHandlerProvider = agentEventHandlerProvider;
    assert earlyRuleApplierProvider != null;
    this.earlyRuleApplierProvider = earlyRuleApplierProvider;
    assert metricHolderProvider != null;
    this.metricHolderProvider = metricHolderProvider;
    assert mBeanRegistrationManagerProvider != null;
    this.mBeanRegistrationManagerProvider = mBeanRegistrationManagerProvider;
    assert agentEnvironmentProvider != null;
    this.agentEnvironmentProvider = agentEnvironmentProvider;
    assert debugEventSenderProvider != null;
    this.debugEventSenderProvider = debugEventSenderProvider;
    assert memoryLimitCheckProvider != null;
    this.memoryLimitCheckProvider = memoryLimitCheckProvider;
    assert agentDelegateBaseProvider != null;
    this.agentDelegateBaseProvider = agentDelegateBaseProvider;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
    assert java9ClassTransformerFactoryProvider != null;
    this.java9ClassTransformerFactoryProvider = java9ClassTransformerFactoryProvider;
    assert bootStrapClassLoaderProxyProvider != null;
    this.bootStrapClassLoaderProxyProvider = bootStrapClassLoaderProxyProvider;
    assert classLoaderProvider != null;
    this.classLoaderProvider = classLoaderProvider;
  }

  @Override
  public BCIEngineService get() {
    // Java evaluates arguments from left to right, so the Providers are called once each per
    // get(), in field order. With seventeen Providers, each get() makes seventeen Provider calls
    // plus one constructor call. To add a dependency, change the field list, both parameter lists
    // and this argument list in the same position.
    return new BCIEngineService(agentSchedulerManagerProvider.get(), instrumentationProvider.get(), configManagerProvider.get(), tranformationIdGeneratorProvider.get(), instrumentationHandlerProvider.get(), agentEventHandlerProvider.get(), earlyRuleApplierProvider.get(), metricHolderProvider.get(), mBeanRegistrationManagerProvider.get(), agentEnvironmentProvider.get(), debugEventSenderProvider.get(), memoryLimitCheckProvider.get(), agentDelegateBaseProvider.get(), java9UtilProvider.get(), java9ClassTransformerFactoryProvider.get(), bootStrapClassLoaderProxyProvider.get(), classLoaderProvider.get());
  }

  /**
   * Same as the public constructor; it exists so generated wiring code can obtain the factory
   * through a static call.
   */
  public static Factory<BCIEngineService> create(Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<Instrumentation> instrumentationProvider, Provider<IConfigManager> configManagerProvider, Provider<TranformationInfoCache> tranformationIdGeneratorProvider, Provider<InstrumentationHandler> instrumentationHandlerProvider, Provider<IAgentEventDataHandler> agentEventHandlerProvider, Provider<IEarlyRuleApplier> earlyRuleApplierProvider, Provider<IBCIEngineMetricHolder> metricHolderProvider, Provider<IMBeanRegistrationManager> mBeanRegistrationManagerProvider, Provider<IAgentEnvironment> agentEnvironmentProvider, Provider<IAgentDebugEventSenderBase> debugEventSenderProvider, Provider<IMemoryLimitCheck> memoryLimitCheckProvider, Provider<IAgentDelegateBase> agentDelegateBaseProvider, Provider<IJava9Util> java9UtilProvider, Provider<Java9ClassTransformerFactory> java9ClassTransformerFactoryProvider, Provider<BootStrapClassLoaderProxy> bootStrapClassLoaderProxyProvider, Provider<IClassLoaderProvider> classLoaderProvider) {  
    return new BCIEngineService_Factory(agentSchedulerManagerProvider, instrumentationProvider, configManagerProvider, tranformationIdGeneratorProvider, instrumentationHandlerProvider, agentEventHandlerProvider, earlyRuleApplierProvider, metricHolderProvider, mBeanRegistrationManagerProvider, agentEnvironmentProvider, debugEventSenderProvider, memoryLimitCheckProvider, agentDelegateBaseProvider, java9UtilProvider, java9ClassTransformerFactoryProvider, bootStrapClassLoaderProxyProvider, classLoaderProvider);
  }
}

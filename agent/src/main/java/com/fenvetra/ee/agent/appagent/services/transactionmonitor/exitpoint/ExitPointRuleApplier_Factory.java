/*
 * Builds ExitPointRuleApplier instances from ten providers. get() resolves the engine service,
 * config manager, scheduler manager, definition manager and turbo property listener at once. It
 * wraps each of the five interceptor providers in DoubleCheck.lazy, so an interceptor is created
 * only on the first Lazy.get(), which the applier defers until binding. The factory caches nothing
 * itself: every get() runs the injecting constructor again. Each such call therefore registers
 * another property listener and schedules another cache cleaner.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.exitpoint;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.esb.osb.OSBGenericExitInterceptor;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Implements Dagger's Factory, so an injector can call get() wherever an ExitPointRuleApplier is
 * needed.
 */
public final class ExitPointRuleApplier_Factory implements Factory<ExitPointRuleApplier>
{
  /**
   * Providers are stored unresolved; nothing is obtained from them until get().
   */
  private final Provider<IBCIEngineService> bciEngineServiceProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;

  private final Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider;

  /**
   * The five interceptor providers are never called here directly, only wrapped in a Lazy inside
   * get().
   */
  private final Provider<CustomExitPointInterceptor> customExitPointInterceptorProvider;

  private final Provider<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptorProvider;

  private final Provider<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorProvider;

  private final Provider<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorProvider;

  private final Provider<OSBGenericExitInterceptor> osbGenericExitInterceptorProvider;

  private final Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider;

  /**
   * The null checks are Java assertions, so they run only when assertions are enabled; otherwise a
   * null provider is stored and fails with NullPointerException at get().
   */
  public ExitPointRuleApplier_Factory(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<CustomExitPointInterceptor> customExitPointInterceptorProvider, Provider<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptorProvider, Provider<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorProvider, Provider<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorProvider, Provider<OSBGenericExitInterceptor> osbGenericExitInterceptorProvider, Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider) {  
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert agentSchedulerManagerProvider != null;
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert customExitPointDefinitionManagerProvider != null;
    this.customExitPointDefinitionManagerProvider = customExitPointDefinitionManagerProvider;
    assert customExitPointInterceptorProvider != null;
    this.customExitPointInterceptorProvider = customExitPointInterceptorProvider;
    assert customAsyncExitPointInterceptorProvider != null;
    this.customAsyncExitPointInterceptorProvider = customAsyncExitPointInterceptorProvider;
    assert customOOTBExitPointInterceptorProvider != null;
    this.customOOTBExitPointInterceptorProvider = customOOTBExitPointInterceptorProvider;
    assert turboCustomExitPointInterceptorProvider != null;
    this.turboCustomExitPointInterceptorProvider = turboCustomExitPointInterceptorProvider;
    assert osbGenericExitInterceptorProvider != null;
    this.osbGenericExitInterceptorProvider = osbGenericExitInterceptorProvider;
    assert turboExitPropertyListenerProvider != null;
    this.turboExitPropertyListenerProvider = turboExitPropertyListenerProvider;
  }

  @Override
  public ExitPointRuleApplier get() {  
    // Arguments must follow the constructor's parameter order exactly, since several Lazy
    // parameters differ only in their type argument.
    return new ExitPointRuleApplier(
        bciEngineServiceProvider.get(), 
        configManagerProvider.get(), 
        agentSchedulerManagerProvider.get(), 
        customExitPointDefinitionManagerProvider.get(), 
        DoubleCheck.lazy(customExitPointInterceptorProvider), 
        DoubleCheck.lazy(customAsyncExitPointInterceptorProvider), 
        DoubleCheck.lazy(customOOTBExitPointInterceptorProvider), 
        DoubleCheck.lazy(turboCustomExitPointInterceptorProvider), 
        DoubleCheck.lazy(osbGenericExitInterceptorProvider), 
        turboExitPropertyListenerProvider.get());
  }

  /**
   * Static entry point with the same parameters as the constructor, returning the instance typed
   * as Factory.
   */
  public static Factory<ExitPointRuleApplier> create(Provider<IBCIEngineService> bciEngineServiceProvider, Provider<IConfigManager> configManagerProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<CustomExitPointDefinitionManager> customExitPointDefinitionManagerProvider, Provider<CustomExitPointInterceptor> customExitPointInterceptorProvider, Provider<CustomAsyncExitPointInterceptor> customAsyncExitPointInterceptorProvider, Provider<CustomOOTBExitPointInterceptor> customOOTBExitPointInterceptorProvider, Provider<TurboCustomExitPointInterceptor> turboCustomExitPointInterceptorProvider, Provider<OSBGenericExitInterceptor> osbGenericExitInterceptorProvider, Provider<TurboExitPropertyListener> turboExitPropertyListenerProvider)  
  {
    return new ExitPointRuleApplier_Factory(
        bciEngineServiceProvider, 
        configManagerProvider, 
        agentSchedulerManagerProvider, 
        customExitPointDefinitionManagerProvider, 
        customExitPointInterceptorProvider, 
        customAsyncExitPointInterceptorProvider, 
        customOOTBExitPointInterceptorProvider, 
        turboCustomExitPointInterceptorProvider, 
        osbGenericExitInterceptorProvider, 
        turboExitPropertyListenerProvider);
  }
}

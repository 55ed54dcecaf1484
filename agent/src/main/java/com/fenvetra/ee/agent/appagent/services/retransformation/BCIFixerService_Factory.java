/*
 * Builds BCIFixerService objects for the dependency-injection graph. It keeps one provider per
 * constructor dependency plus a members injector. Each get() call asks every provider for a value
 * at that moment, passes the values to the BCIFixerService constructor in a fixed order, then runs
 * member injection on the new object before returning it. No instance is cached here, so each call
 * yields a new service; any sharing depends on what the providers themselves return.
 */
package com.fenvetra.ee.agent.appagent.services.retransformation;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.management.JVMClassLoadingInfoProvider;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.instrumentation.DynamicRulesManager;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.version.determiner.TomcatVersionDeterminer;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import java.lang.instrument.Instrumentation;

import javax.inject.Provider;

public final class BCIFixerService_Factory
  implements Factory<BCIFixerService>
{
  /**
   * Applies field and method injection after construction, so injected members are set only once
   * the constructor has finished.
   */
  private final MembersInjector<BCIFixerService> bCIFixerServiceMembersInjector;
  private final Provider<Instrumentation> instrumentationProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;
  private final Provider<IAgentSchedulerManager> agentSchedulerManagerProvider;
  private final Provider<DynamicRulesManager> dynamicRulesManagerProvider;
  private final Provider<IConfigManager> configManagerProvider;
  private final Provider<JVMClassLoadingInfoProvider> classLoadingInfoProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<TomcatVersionDeterminer> tomcatVersionDeterminerProvider;

  public BCIFixerService_Factory(MembersInjector<BCIFixerService> bCIFixerServiceMembersInjector, Provider<Instrumentation> instrumentationProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<JVMClassLoadingInfoProvider> classLoadingInfoProvider, Provider<IJava9Util> java9UtilProvider, Provider<TomcatVersionDeterminer> tomcatVersionDeterminerProvider)
  {
    // These null checks are Java assertions, so they run only when assertions are enabled.
    // Otherwise a null provider is stored and fails later, in get().
    assert (bCIFixerServiceMembersInjector != null);
    this.bCIFixerServiceMembersInjector = bCIFixerServiceMembersInjector;
    assert (instrumentationProvider != null);
    this.instrumentationProvider = instrumentationProvider;
    assert (bciEngineProvider != null);
    this.bciEngineProvider = bciEngineProvider;
    assert (agentSchedulerManagerProvider != null);
    this.agentSchedulerManagerProvider = agentSchedulerManagerProvider;
    assert (dynamicRulesManagerProvider != null);
    this.dynamicRulesManagerProvider = dynamicRulesManagerProvider;
    assert (configManagerProvider != null);
    this.configManagerProvider = configManagerProvider;
    assert (classLoadingInfoProvider != null);
    this.classLoadingInfoProvider = classLoadingInfoProvider;
    assert (java9UtilProvider != null);
    this.java9UtilProvider = java9UtilProvider;
    assert (tomcatVersionDeterminerProvider != null);
    this.tomcatVersionDeterminerProvider = tomcatVersionDeterminerProvider;
  }

  public BCIFixerService get() {
    // Arguments are positional and must match the order of the BCIFixerService constructor:
    // instrumentation, BCI engine, scheduler manager, dynamic rules, config manager, class loading
    // info, Java 9 util, Tomcat version determiner. Every provider is read again on each call, so
    // the values can differ between calls.
    return MembersInjectors.injectMembers(this.bCIFixerServiceMembersInjector, new BCIFixerService(this.instrumentationProvider.get(), this.bciEngineProvider.get(), (IAgentSchedulerManager)this.agentSchedulerManagerProvider.get(), this.dynamicRulesManagerProvider.get(), this.configManagerProvider.get(), this.classLoadingInfoProvider.get(), (IJava9Util)this.java9UtilProvider.get(), this.tomcatVersionDeterminerProvider.get()));
  }

  /**
   * A static shortcut that forwards the same nine arguments to the constructor and returns the
   * factory under its Factory interface.
   */
  public static Factory<BCIFixerService> create(MembersInjector<BCIFixerService> bCIFixerServiceMembersInjector, Provider<Instrumentation> instrumentationProvider, Provider<IBCIEngineService> bciEngineProvider, Provider<IAgentSchedulerManager> agentSchedulerManagerProvider, Provider<DynamicRulesManager> dynamicRulesManagerProvider, Provider<IConfigManager> configManagerProvider, Provider<JVMClassLoadingInfoProvider> classLoadingInfoProvider, Provider<IJava9Util> java9UtilProvider, Provider<TomcatVersionDeterminer> tomcatVersionDeterminerProvider)
  {
    return new BCIFixerService_Factory(bCIFixerServiceMembersInjector, instrumentationProvider, bciEngineProvider, agentSchedulerManagerProvider, dynamicRulesManagerProvider, configManagerProvider, classLoadingInfoProvider, java9UtilProvider, tomcatVersionDeterminerProvider);
  }
}

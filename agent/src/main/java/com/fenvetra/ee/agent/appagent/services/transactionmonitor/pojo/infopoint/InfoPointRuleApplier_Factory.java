/*
 * Dagger factory for InfoPointRuleApplier: it stores five providers, and each get() calls every
 * provider once and passes the results straight to the constructor. Unlike the rate limit factory
 * it has no members injector, and the static create method only wraps the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.infopoint;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.AgentKernel;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class InfoPointRuleApplier_Factory implements Factory<InfoPointRuleApplier> {
  private final Provider<IBCIEngineService> bciEngineServiceProvider;
  private final Provider<AgentKernel> agentKernelProvider;
  private final Provider<IJava9Util> java9UtilProvider;
  private final Provider<InfoPointRateLimitManager> rateLimitManagerProvider;
  private final Provider<InformationPointConfiguration> informationPointConfigurationProvider;

  public InfoPointRuleApplier_Factory(
      Provider<IBCIEngineService> bciEngineServiceProvider,       
      Provider<AgentKernel> agentKernelProvider,       
      Provider<IJava9Util> java9UtilProvider,       
      Provider<InfoPointRateLimitManager> rateLimitManagerProvider,       
      Provider<InformationPointConfiguration> informationPointConfigurationProvider) {  
    // These asserts check only when JVM assertions are enabled; otherwise a null provider fails at
    // get().
    assert bciEngineServiceProvider != null;
    this.bciEngineServiceProvider = bciEngineServiceProvider;  
    assert agentKernelProvider != null;
    this.agentKernelProvider = agentKernelProvider;  
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;  
    assert rateLimitManagerProvider != null;
    this.rateLimitManagerProvider = rateLimitManagerProvider;  
    assert informationPointConfigurationProvider != null;
    this.informationPointConfigurationProvider = informationPointConfigurationProvider;
  }

  @Override
  public InfoPointRuleApplier get() {  
    // Java evaluates the arguments left to right, so the providers are resolved in order: BCI
    // engine, kernel, Java 9 util, rate limit manager, configuration. Each call constructs a new
    // applier, which binds a new interceptor.
    return new InfoPointRuleApplier(bciEngineServiceProvider.get(), agentKernelProvider.get(), java9UtilProvider.get(), rateLimitManagerProvider.get(), informationPointConfigurationProvider.get());
  }

  public static Factory<InfoPointRuleApplier> create(
      Provider<IBCIEngineService> bciEngineServiceProvider,       
      Provider<AgentKernel> agentKernelProvider,       
      Provider<IJava9Util> java9UtilProvider,       
      Provider<InfoPointRateLimitManager> rateLimitManagerProvider,       
      Provider<InformationPointConfiguration> informationPointConfigurationProvider) {  
    return new InfoPointRuleApplier_Factory(bciEngineServiceProvider, agentKernelProvider, java9UtilProvider, rateLimitManagerProvider, informationPointConfigurationProvider);
  }
}

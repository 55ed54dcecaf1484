/*
 * Supplies CustomRuleApplier instances to the dagger dependency graph. It keeps one provider for
 * each constructor dependency, and each get() pulls a value from every provider and passes them to
 * the constructor. create is a static shortcut that calls the constructor with the same providers.
 * get() does not cache: each call builds a new applier, which binds its interceptors again in the
 * CustomRuleApplier constructor.
 */
package com.fenvetra.ee.agent.appagent.kernel.custom.interceptors;

import com.fenvetra.ee.agent.appagent.java9.IJava9Util;
import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;
import com.fenvetra.ee.agent.appagent.services.retransformation.BCIFixerService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.DebugInterceptor;
import com.fenvetra.ee.agent.resolver.CustomRuleResolver;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CustomRuleApplier_Factory implements Factory<CustomRuleApplier> {
  private final Provider<BCIFixerService> inheritanceRulesFixerProvider;

  private final Provider<IBCIEngineService> bciEngineProvider;

  private final Provider<IConfigManager> configManagerProvider;

  private final Provider<CustomRuleResolver> resolverProvider;

  private final Provider<IJava9Util> java9UtilProvider;

  private final Provider<DebugInterceptor> debugInterceptorProvider;

  public CustomRuleApplier_Factory(
      Provider<BCIFixerService> inheritanceRulesFixerProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<CustomRuleResolver> resolverProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<DebugInterceptor> debugInterceptorProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null provider
    // fails later inside get().
    assert inheritanceRulesFixerProvider != null;
    this.inheritanceRulesFixerProvider = inheritanceRulesFixerProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
    assert resolverProvider != null;
    this.resolverProvider = resolverProvider;
    assert java9UtilProvider != null;
    this.java9UtilProvider = java9UtilProvider;
    assert debugInterceptorProvider != null;
    this.debugInterceptorProvider = debugInterceptorProvider;
  }

  @Override
  public CustomRuleApplier get() {
    // Argument order must match the CustomRuleApplier constructor, and each call asks every
    // provider afresh.
    return new CustomRuleApplier(
        inheritanceRulesFixerProvider.get(),
        bciEngineProvider.get(),
        configManagerProvider.get(),
        resolverProvider.get(),
        java9UtilProvider.get(),
        debugInterceptorProvider.get());
  }

  public static Factory<CustomRuleApplier> create(
      Provider<BCIFixerService> inheritanceRulesFixerProvider,
      Provider<IBCIEngineService> bciEngineProvider,
      Provider<IConfigManager> configManagerProvider,
      Provider<CustomRuleResolver> resolverProvider,
      Provider<IJava9Util> java9UtilProvider,
      Provider<DebugInterceptor> debugInterceptorProvider) {
    return new CustomRuleApplier_Factory(
        inheritanceRulesFixerProvider,
        bciEngineProvider,
        configManagerProvider,
        resolverProvider,
        java9UtilProvider,
        debugInterceptorProvider);
  }
}

/*
 * Dagger factory that builds JavaSocketRuleApplier: each get() resolves the template manager at
 * once and wraps the engine provider in DoubleCheck.lazy, which defers the engine to its first use
 * and then caches it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.network;

import com.fenvetra.ee.agent.appagent.services.bciengine.inline.template.InlineTemplateManager;
import com.fenvetra.ee.agent.appagent.services.bciengine.spi.IBCIEngineService;

import dagger.internal.DoubleCheck;
import dagger.internal.Factory;

import javax.inject.Provider;

public final class JavaSocketRuleApplier_Factory implements Factory<JavaSocketRuleApplier> {
  private final Provider<InlineTemplateManager> inlineTemplateManagerProvider;
  private final Provider<IBCIEngineService> bciEngineProvider;

  public JavaSocketRuleApplier_Factory(
      Provider<InlineTemplateManager> inlineTemplateManagerProvider,
      Provider<IBCIEngineService> bciEngineProvider) {
    // These checks run only when assertions are enabled.
    assert inlineTemplateManagerProvider != null;
    this.inlineTemplateManagerProvider = inlineTemplateManagerProvider;
    assert bciEngineProvider != null;
    this.bciEngineProvider = bciEngineProvider;
  }

  @Override
  public JavaSocketRuleApplier get() {
    // Each call constructs a new applier, so its constructor binds a fresh set of interceptors.
    return new JavaSocketRuleApplier(inlineTemplateManagerProvider.get(), DoubleCheck.lazy(bciEngineProvider));
  }

  public static Factory<JavaSocketRuleApplier> create(Provider<InlineTemplateManager> inlineTemplateManagerProvider, Provider<IBCIEngineService> bciEngineProvider) {
    return new JavaSocketRuleApplier_Factory(inlineTemplateManagerProvider, bciEngineProvider);
  }
}

/*
 * Dagger factory for JavaResourceInterceptorRuleApplier. It holds one provider per constructor
 * parameter plus a members injector. get asks each provider for a value, passes the values to the
 * constructor in the constructor's own order, and then runs the members injector over the result.
 * Each get builds a new applier, while the providers decide whether the interceptors and handler
 * passed in are shared.
 */
package com.fenvetra.ee.agent.appagent.services.resources.java;

import com.fenvetra.ee.agent.appagent.services.resources.ResourceMetricHome;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolAfterExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolBeforeExecuteInterceptor;
import com.fenvetra.ee.agent.appagent.services.resources.common.ThreadPoolExecuteInterceptor;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JavaResourceInterceptorRuleApplier_Factory implements Factory<JavaResourceInterceptorRuleApplier> {
  /**
   * Applied after construction, to inject members that the constructor does not set.
   */
  private final MembersInjector<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierMembersInjector;
  private final Provider<ResourceMetricHome> resourceMetricHomeProvider;
  private final Provider<JNDILookupInterceptor> jndiLookupInterceptorProvider;
  /**
   * One provider per constructor argument, declared in the same order as the constructor
   * parameters; this one supplies the handler used for all three thread-pool rules.
   */
  private final Provider<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerProvider;
  private final Provider<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorProvider;
  private final Provider<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorProvider;
  private final Provider<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorProvider;

  public JavaResourceInterceptorRuleApplier_Factory(
      MembersInjector<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<JNDILookupInterceptor> jndiLookupInterceptorProvider,
      Provider<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerProvider,
      Provider<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorProvider,
      Provider<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorProvider,
      Provider<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorProvider) {  
    // Each assert checks only when assertions are enabled with -ea; without it a null provider is
    // stored and the failure shows up as a NullPointerException on the first get.
    assert javaResourceInterceptorRuleApplierMembersInjector != null;
    this.javaResourceInterceptorRuleApplierMembersInjector = javaResourceInterceptorRuleApplierMembersInjector;
    assert resourceMetricHomeProvider != null;
    this.resourceMetricHomeProvider = resourceMetricHomeProvider;
    assert jndiLookupInterceptorProvider != null;
    this.jndiLookupInterceptorProvider = jndiLookupInterceptorProvider;
    assert javaThreadPoolInterceptorHandlerProvider != null;
    this.javaThreadPoolInterceptorHandlerProvider = javaThreadPoolInterceptorHandlerProvider;
    assert threadPoolExecuteInterceptorProvider != null;
    this.threadPoolExecuteInterceptorProvider = threadPoolExecuteInterceptorProvider;
    assert threadPoolBeforeExecuteInterceptorProvider != null;
    this.threadPoolBeforeExecuteInterceptorProvider = threadPoolBeforeExecuteInterceptorProvider;
    assert threadPoolAfterExecuteInterceptorProvider != null;
    this.threadPoolAfterExecuteInterceptorProvider = threadPoolAfterExecuteInterceptorProvider;
  }

  @Override
  public JavaResourceInterceptorRuleApplier get() {
    // Java evaluates the arguments left to right, so the providers are called in this order:
    // ResourceMetricHome, the JNDI interceptor, the handler, then the execute, before-execute and
    // after-execute interceptors. Adding a constructor parameter means adding a provider field, a
    // constructor argument and an argument here, all in matching position.
    return MembersInjectors.injectMembers(javaResourceInterceptorRuleApplierMembersInjector, new JavaResourceInterceptorRuleApplier(resourceMetricHomeProvider.get(), jndiLookupInterceptorProvider.get(), javaThreadPoolInterceptorHandlerProvider.get(), threadPoolExecuteInterceptorProvider.get(), threadPoolBeforeExecuteInterceptorProvider.get(), threadPoolAfterExecuteInterceptorProvider.get()));
  }

  /**
   * Static entry point that forwards every argument unchanged to the constructor, keeping the same
   * parameter order.
   */
  public static Factory<JavaResourceInterceptorRuleApplier> create(
      MembersInjector<JavaResourceInterceptorRuleApplier> javaResourceInterceptorRuleApplierMembersInjector,
      Provider<ResourceMetricHome> resourceMetricHomeProvider,
      Provider<JNDILookupInterceptor> jndiLookupInterceptorProvider,
      Provider<JavaThreadPoolInterceptorHandler> javaThreadPoolInterceptorHandlerProvider,
      Provider<ThreadPoolExecuteInterceptor> threadPoolExecuteInterceptorProvider,
      Provider<ThreadPoolBeforeExecuteInterceptor> threadPoolBeforeExecuteInterceptorProvider,
      Provider<ThreadPoolAfterExecuteInterceptor> threadPoolAfterExecuteInterceptorProvider) {  
    return new JavaResourceInterceptorRuleApplier_Factory(javaResourceInterceptorRuleApplierMembersInjector, resourceMetricHomeProvider, jndiLookupInterceptorProvider, javaThreadPoolInterceptorHandlerProvider, threadPoolExecuteInterceptorProvider, threadPoolBeforeExecuteInterceptorProvider, threadPoolAfterExecuteInterceptorProvider);
  }
}

package com.fenvetra.ee.agent.appagent.kernel.selfservice;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory for the rule applier. It holds providers for the monitoring service and both
 * interceptors, and each get() resolves all three and passes them to the constructor. Unlike the
 * interceptor factories, it has no member injection step, and create() simply forwards to the
 * constructor.
 */
public final class TibcoSelfServiceRuleApplier_Factory implements Factory<TibcoSelfServiceRuleApplier> {
  private final Provider<TransactionMonitoringService> tmsProvider;
  private final Provider<Tibco5SelfServiceAppNodeInterceptor>
      tibco5SelfServiceAppNodeInterceptorProvider;
  private final Provider<Tibco6SelfServiceAppNodeInterceptor>
      tibco6SelfServiceAppNodeInterceptorProvider;

  public TibcoSelfServiceRuleApplier_Factory(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<Tibco5SelfServiceAppNodeInterceptor> tibco5SelfServiceAppNodeInterceptorProvider,
      Provider<Tibco6SelfServiceAppNodeInterceptor> tibco6SelfServiceAppNodeInterceptorProvider) {
    // Assert-based null checks only take effect when the JVM runs with -ea.
    assert tmsProvider != null;
    this.tmsProvider = tmsProvider;
    assert tibco5SelfServiceAppNodeInterceptorProvider != null;
    this.tibco5SelfServiceAppNodeInterceptorProvider = tibco5SelfServiceAppNodeInterceptorProvider;
    assert tibco6SelfServiceAppNodeInterceptorProvider != null;
    this.tibco6SelfServiceAppNodeInterceptorProvider = tibco6SelfServiceAppNodeInterceptorProvider;
  }

  @Override
  public TibcoSelfServiceRuleApplier get() {
    // Every get() call runs the applier constructor again, which re-binds whatever interceptor
    // instances the providers return and builds new rule objects. The providers are called in
    // order: monitoring service, then Tibco5, then Tibco6.
    return new TibcoSelfServiceRuleApplier(
        tmsProvider.get(),
        tibco5SelfServiceAppNodeInterceptorProvider.get(),
        tibco6SelfServiceAppNodeInterceptorProvider.get());
  }

  public static Factory<TibcoSelfServiceRuleApplier> create(
      Provider<TransactionMonitoringService> tmsProvider,
      Provider<Tibco5SelfServiceAppNodeInterceptor> tibco5SelfServiceAppNodeInterceptorProvider,
      Provider<Tibco6SelfServiceAppNodeInterceptor> tibco6SelfServiceAppNodeInterceptorProvider) {
    return new TibcoSelfServiceRuleApplier_Factory(
        tmsProvider,
        tibco5SelfServiceAppNodeInterceptorProvider,
        tibco6SelfServiceAppNodeInterceptorProvider);
  }
}

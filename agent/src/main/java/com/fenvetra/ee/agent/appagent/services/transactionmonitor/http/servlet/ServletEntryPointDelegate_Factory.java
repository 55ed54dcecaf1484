/*
 * Builds ServletEntryPointDelegate instances for Dagger: get() constructs the delegate from four
 * providers and then runs the members injector on it. The transaction monitoring service is not
 * fetched here. It is wrapped in DoubleCheck.lazy, so the service is created only when the
 * delegate first asks for it. The rule applier, naming-scheme parser and trace-context
 * configuration are fetched eagerly on each get().
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet.config.naming.ServletNamingSchemeParser;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ServletEntryPointDelegate_Factory implements Factory<ServletEntryPointDelegate> {
  private final MembersInjector<ServletEntryPointDelegate> servletEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<ServletRuleApplier> servletRuleApplierProvider;
  private final Provider<ServletNamingSchemeParser> servletNamingSchemeParserProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public ServletEntryPointDelegate_Factory(MembersInjector<ServletEntryPointDelegate> servletEntryPointDelegateMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<ServletRuleApplier> servletRuleApplierProvider, Provider<ServletNamingSchemeParser> servletNamingSchemeParserProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // These asserts run only with assertions enabled; without them a null provider is kept and
    // fails later inside get().
    assert servletEntryPointDelegateMembersInjector != null;
    this.servletEntryPointDelegateMembersInjector = servletEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert servletRuleApplierProvider != null;
    this.servletRuleApplierProvider = servletRuleApplierProvider;
    assert servletNamingSchemeParserProvider != null;
    this.servletNamingSchemeParserProvider = servletNamingSchemeParserProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public ServletEntryPointDelegate get() {
    // DoubleCheck.lazy calls the service provider at most once and caches the result. Each get()
    // here makes a new delegate and a new Lazy wrapper, so any sharing beyond one delegate depends
    // on how this factory is scoped. Member injection follows construction.
    return MembersInjectors.injectMembers(servletEntryPointDelegateMembersInjector, new ServletEntryPointDelegate(DoubleCheck.lazy(transactionMonitoringServiceProvider), servletRuleApplierProvider.get(), servletNamingSchemeParserProvider.get(), traceContextConfigurationProvider.get()));
  }

  public static Factory<ServletEntryPointDelegate> create(MembersInjector<ServletEntryPointDelegate> servletEntryPointDelegateMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<ServletRuleApplier> servletRuleApplierProvider, Provider<ServletNamingSchemeParser> servletNamingSchemeParserProvider, Provider<TraceContextConfiguration> traceContextConfigurationProvider) {  
    // Equivalent to calling the constructor with the same five inputs.
    return new ServletEntryPointDelegate_Factory(servletEntryPointDelegateMembersInjector, transactionMonitoringServiceProvider, servletRuleApplierProvider, servletNamingSchemeParserProvider, traceContextConfigurationProvider);
  }
}

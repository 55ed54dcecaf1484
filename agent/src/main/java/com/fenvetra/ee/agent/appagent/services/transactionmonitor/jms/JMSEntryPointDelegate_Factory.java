/*
 * Supplies JMSEntryPointDelegate instances for Dagger. It holds one provider for each constructor
 * dependency plus a members injector. Each get() builds a fresh delegate and then runs member
 * injection on it. The transaction monitoring service is passed in as a Lazy, while the rule
 * applier, naming parser and tracing configuration are resolved during get() itself.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.tracing.TraceContextConfiguration;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms.config.naming.JMSNamingSchemeParser;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JMSEntryPointDelegate_Factory implements Factory<JMSEntryPointDelegate> {
  private final MembersInjector<JMSEntryPointDelegate> jMSEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<JMSEntryPointRuleApplier> jmsEntryPointRuleApplierProvider;
  private final Provider<JMSNamingSchemeParser> jmsNamingSchemeParserProvider;
  private final Provider<TraceContextConfiguration> traceContextConfigurationProvider;

  public JMSEntryPointDelegate_Factory(
      MembersInjector<JMSEntryPointDelegate> jMSEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JMSEntryPointRuleApplier> jmsEntryPointRuleApplierProvider,
      Provider<JMSNamingSchemeParser> jmsNamingSchemeParserProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    // These null checks run only when assertions are enabled in the JVM.
    assert jMSEntryPointDelegateMembersInjector != null;
    this.jMSEntryPointDelegateMembersInjector = jMSEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert jmsEntryPointRuleApplierProvider != null;
    this.jmsEntryPointRuleApplierProvider = jmsEntryPointRuleApplierProvider;
    assert jmsNamingSchemeParserProvider != null;
    this.jmsNamingSchemeParserProvider = jmsNamingSchemeParserProvider;
    assert traceContextConfigurationProvider != null;
    this.traceContextConfigurationProvider = traceContextConfigurationProvider;
  }

  @Override
  public JMSEntryPointDelegate get() {
    // DoubleCheck.lazy defers the service lookup until the first Lazy.get() and caches that result
    // for the delegate's later calls; member injection runs only after the constructor has
    // returned.
    return MembersInjectors.injectMembers(
        jMSEntryPointDelegateMembersInjector,
        new JMSEntryPointDelegate(
            DoubleCheck.lazy(transactionMonitoringServiceProvider),
            jmsEntryPointRuleApplierProvider.get(),
            jmsNamingSchemeParserProvider.get(),
            traceContextConfigurationProvider.get()));
  }

  /**
   * Static entry point that only stores the given providers; no dependency is resolved until get()
   * is called.
   */
  public static Factory<JMSEntryPointDelegate> create(
      MembersInjector<JMSEntryPointDelegate> jMSEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<JMSEntryPointRuleApplier> jmsEntryPointRuleApplierProvider,
      Provider<JMSNamingSchemeParser> jmsNamingSchemeParserProvider,
      Provider<TraceContextConfiguration> traceContextConfigurationProvider) {
    return new JMSEntryPointDelegate_Factory(
        jMSEntryPointDelegateMembersInjector,
        transactionMonitoringServiceProvider,
        jmsEntryPointRuleApplierProvider,
        jmsNamingSchemeParserProvider,
        traceContextConfigurationProvider);
  }
}

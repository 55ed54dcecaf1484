/*
 * Dagger factory that builds POJOEntryPointDelegate from four providers. get calls the constructor
 * with a lazily resolved monitoring service and freshly provided rule applier and naming parser,
 * then runs members injection on the new object. create is the static entry point that wires the
 * providers into a factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.config.naming.POJONamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.pojo.transaction.POJORuleApplier;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

/**
 * A {@link Factory} for creating {@link POJOEntryPointDelegate} instances.
 */
public final class POJOEntryPointDelegate_Factory implements Factory<POJOEntryPointDelegate> {
  /**
   * Runs any field or method injection on each instance after it is constructed.
   */
  private final MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<POJORuleApplier> pojoRuleApplierProvider;
  private final Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider;

  public POJOEntryPointDelegate_Factory(MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<POJORuleApplier> pojoRuleApplierProvider,
      Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider) {  
    // These checks run only when assertions are enabled; otherwise null providers pass through
    // until get uses them.
    assert pOJOEntryPointDelegateMembersInjector != null;
    this.pOJOEntryPointDelegateMembersInjector = pOJOEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert pojoRuleApplierProvider != null;
    this.pojoRuleApplierProvider = pojoRuleApplierProvider;
    assert pojoNamingSchemeParserProvider != null;
    this.pojoNamingSchemeParserProvider = pojoNamingSchemeParserProvider;
  }

  @Override
  public POJOEntryPointDelegate get() {
    // Each call builds a new delegate. DoubleCheck.lazy wraps the provider so the monitoring
    // service is fetched on first use and cached, which lets the delegate be created before that
    // service exists.
    return MembersInjectors.injectMembers(
        pOJOEntryPointDelegateMembersInjector,
        new POJOEntryPointDelegate(
        	DoubleCheck.lazy(transactionMonitoringServiceProvider), pojoRuleApplierProvider.get(), pojoNamingSchemeParserProvider.get()));
  }

  public static Factory<POJOEntryPointDelegate> create(MembersInjector<POJOEntryPointDelegate> pOJOEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<POJORuleApplier> pojoRuleApplierProvider,
      Provider<POJONamingSchemeParser> pojoNamingSchemeParserProvider) {  
    // Does no work of its own beyond the constructor, so the same non-null rules apply.
    return new POJOEntryPointDelegate_Factory(pOJOEntryPointDelegateMembersInjector, transactionMonitoringServiceProvider, pojoRuleApplierProvider, pojoNamingSchemeParserProvider);
  }
}

/*
 * Builds EJBEntryPointDelegate instances for Dagger from one provider per constructor argument.
 * Each get call resolves the two rule appliers and the naming parser at once, wraps the
 * monitoring-service provider in a lazy that resolves it on first use, constructs the delegate,
 * and runs members injection on it before returning it. The static create method only forwards its
 * arguments to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb.config.naming.EJBNamingSchemeParser;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.rmi.RMIRuleApplier;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class EJBEntryPointDelegate_Factory implements Factory<EJBEntryPointDelegate> {
  /**
   * Applied to each new delegate after construction to inject its fields or methods.
   */
  private final MembersInjector<EJBEntryPointDelegate> eJBEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<RMIRuleApplier> rmiRuleApplierProvider;
  private final Provider<EJBRuleApplier> ejbRuleApplierProvider;
  private final Provider<EJBNamingSchemeParser> ejbNamingSchemeParserProvider;

  public EJBEntryPointDelegate_Factory(
      MembersInjector<EJBEntryPointDelegate> eJBEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<RMIRuleApplier> rmiRuleApplierProvider,
      Provider<EJBRuleApplier> ejbRuleApplierProvider,
      Provider<EJBNamingSchemeParser> ejbNamingSchemeParserProvider) {
    // These checks run only when assertions are enabled; otherwise a null argument is stored as
    // is.
    assert eJBEntryPointDelegateMembersInjector != null;
    this.eJBEntryPointDelegateMembersInjector = eJBEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert rmiRuleApplierProvider != null;
    this.rmiRuleApplierProvider = rmiRuleApplierProvider;
    assert ejbRuleApplierProvider != null;
    this.ejbRuleApplierProvider = ejbRuleApplierProvider;
    assert ejbNamingSchemeParserProvider != null;
    this.ejbNamingSchemeParserProvider = ejbNamingSchemeParserProvider;
  }

  @Override
  public EJBEntryPointDelegate get() {
    // Each call builds a new delegate with a fresh Lazy, and DoubleCheck.lazy resolves the service
    // provider at most once per Lazy. Because of that wrapping, the service is not requested while
    // the delegate is being constructed.
    return MembersInjectors.injectMembers(eJBEntryPointDelegateMembersInjector, new EJBEntryPointDelegate(DoubleCheck.lazy(transactionMonitoringServiceProvider), rmiRuleApplierProvider.get(), ejbRuleApplierProvider.get(), ejbNamingSchemeParserProvider.get()));
  }

  public static Factory<EJBEntryPointDelegate> create(
      MembersInjector<EJBEntryPointDelegate> eJBEntryPointDelegateMembersInjector,
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider,
      Provider<RMIRuleApplier> rmiRuleApplierProvider,
      Provider<EJBRuleApplier> ejbRuleApplierProvider,
      Provider<EJBNamingSchemeParser> ejbNamingSchemeParserProvider) {
    // Creates a new factory on every call; the factory keeps no other state.
    return new EJBEntryPointDelegate_Factory(eJBEntryPointDelegateMembersInjector, transactionMonitoringServiceProvider, rmiRuleApplierProvider, ejbRuleApplierProvider, ejbNamingSchemeParserProvider);
  }
}

/*
 * Constructs StrutsEntryPointDelegate instances for the Dagger graph from four providers. Each get
 * builds a new delegate from the providers' current rule applier and naming scheme parser plus a
 * Lazy over the monitoring service. It then runs the members injector on that delegate before
 * returning it. create is a static shorthand for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts.config.naming.StrutsActionNamingSchemeParser;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class StrutsEntryPointDelegate_Factory implements Factory<StrutsEntryPointDelegate> {
  private final MembersInjector<StrutsEntryPointDelegate> strutsEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<StrutsRuleApplier> ruleApplierProvider;
  private final Provider<StrutsActionNamingSchemeParser> strutsActionNamingSchemeParserProvider;

  public StrutsEntryPointDelegate_Factory(
      MembersInjector<StrutsEntryPointDelegate> strutsEntryPointDelegateMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<StrutsRuleApplier> ruleApplierProvider, 
      Provider<StrutsActionNamingSchemeParser> strutsActionNamingSchemeParserProvider) {
    // These asserts reject null providers only when the JVM runs with assertions enabled;
    // otherwise a null is stored and fails later, at get.
    assert strutsEntryPointDelegateMembersInjector != null;
    this.strutsEntryPointDelegateMembersInjector = strutsEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert ruleApplierProvider != null;
    this.ruleApplierProvider = ruleApplierProvider;
    assert strutsActionNamingSchemeParserProvider != null;
    this.strutsActionNamingSchemeParserProvider = strutsActionNamingSchemeParserProvider;
  }

  @Override
  public StrutsEntryPointDelegate get() {
    // injectMembers runs the members injector on the freshly constructed delegate and returns that
    // same delegate, so member injection happens after construction.
    return MembersInjectors.injectMembers(
        strutsEntryPointDelegateMembersInjector, 
        new StrutsEntryPointDelegate(
            DoubleCheck.lazy(transactionMonitoringServiceProvider), 
            ruleApplierProvider.get(), 
            strutsActionNamingSchemeParserProvider.get()));
  }

  public static Factory<StrutsEntryPointDelegate> create(
      MembersInjector<StrutsEntryPointDelegate> strutsEntryPointDelegateMembersInjector, 
      Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, 
      Provider<StrutsRuleApplier> ruleApplierProvider, 
      Provider<StrutsActionNamingSchemeParser> strutsActionNamingSchemeParserProvider) {
    return new StrutsEntryPointDelegate_Factory(
        strutsEntryPointDelegateMembersInjector, 
        transactionMonitoringServiceProvider, 
        ruleApplierProvider, 
        strutsActionNamingSchemeParserProvider);
  }
}

/*
 * Dagger factory that builds WebServiceEntryPointDelegate from providers of its three constructor
 * dependencies and then runs member injection on the result. Each get call constructs a new
 * delegate. The monitoring service is handed over lazily, while the rule applier and naming scheme
 * parser are fetched from their providers at construction time.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices.config.naming.WebServiceNamingSchemeParser;

import dagger.MembersInjector;
import dagger.internal.DoubleCheck;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class WebServiceEntryPointDelegate_Factory implements Factory<WebServiceEntryPointDelegate> {
  private final MembersInjector<WebServiceEntryPointDelegate> webServiceEntryPointDelegateMembersInjector;
  private final Provider<TransactionMonitoringService> transactionMonitoringServiceProvider;
  private final Provider<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierProvider;
  private final Provider<WebServiceNamingSchemeParser> webServiceNamingSchemeParserProvider;

  public WebServiceEntryPointDelegate_Factory(MembersInjector<WebServiceEntryPointDelegate> webServiceEntryPointDelegateMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierProvider, Provider<WebServiceNamingSchemeParser> webServiceNamingSchemeParserProvider) {  
    // These checks run only when the JVM has assertions enabled; otherwise a null provider
    // surfaces as a NullPointerException when get is called.
    assert webServiceEntryPointDelegateMembersInjector != null;
    this.webServiceEntryPointDelegateMembersInjector = webServiceEntryPointDelegateMembersInjector;
    assert transactionMonitoringServiceProvider != null;
    this.transactionMonitoringServiceProvider = transactionMonitoringServiceProvider;
    assert webServiceEntryPointRuleApplierProvider != null;
    this.webServiceEntryPointRuleApplierProvider = webServiceEntryPointRuleApplierProvider;
    assert webServiceNamingSchemeParserProvider != null;
    this.webServiceNamingSchemeParserProvider = webServiceNamingSchemeParserProvider;
  }

  @Override 
  public WebServiceEntryPointDelegate get() {  
    // DoubleCheck.lazy wraps the provider so the monitoring service is fetched at most once, on
    // the delegate's first get() of it. injectMembers then runs the members injector on the new
    // instance and returns that same instance.
    return MembersInjectors.injectMembers(webServiceEntryPointDelegateMembersInjector, new WebServiceEntryPointDelegate(DoubleCheck.lazy(transactionMonitoringServiceProvider), webServiceEntryPointRuleApplierProvider.get(), webServiceNamingSchemeParserProvider.get()));
  }

  /**
   * Static creation method equivalent to calling the constructor.
   */
  public static Factory<WebServiceEntryPointDelegate> create(MembersInjector<WebServiceEntryPointDelegate> webServiceEntryPointDelegateMembersInjector, Provider<TransactionMonitoringService> transactionMonitoringServiceProvider, Provider<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierProvider, Provider<WebServiceNamingSchemeParser> webServiceNamingSchemeParserProvider) {  
    return new WebServiceEntryPointDelegate_Factory(webServiceEntryPointDelegateMembersInjector, transactionMonitoringServiceProvider, webServiceEntryPointRuleApplierProvider, webServiceNamingSchemeParserProvider);
  }
}

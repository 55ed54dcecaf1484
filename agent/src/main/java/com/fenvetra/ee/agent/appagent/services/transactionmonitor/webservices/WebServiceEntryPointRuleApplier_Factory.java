/*
 * Dagger factory for WebServiceEntryPointRuleApplier: each get call builds a new applier with the
 * no-argument constructor and runs member injection on it before returning it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.webservices;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class WebServiceEntryPointRuleApplier_Factory implements Factory<WebServiceEntryPointRuleApplier> {
  private final MembersInjector<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierMembersInjector;

  public WebServiceEntryPointRuleApplier_Factory(MembersInjector<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierMembersInjector) {  
    // Checked only when assertions are enabled.
    assert webServiceEntryPointRuleApplierMembersInjector != null;
    this.webServiceEntryPointRuleApplierMembersInjector = webServiceEntryPointRuleApplierMembersInjector;
  }

  @Override 
  public WebServiceEntryPointRuleApplier get() {  
    return MembersInjectors.injectMembers(webServiceEntryPointRuleApplierMembersInjector, new WebServiceEntryPointRuleApplier());
  }

  /**
   * Static creation method equivalent to calling the constructor.
   */
  public static Factory<WebServiceEntryPointRuleApplier> create(MembersInjector<WebServiceEntryPointRuleApplier> webServiceEntryPointRuleApplierMembersInjector) {  
    return new WebServiceEntryPointRuleApplier_Factory(webServiceEntryPointRuleApplierMembersInjector);
  }
}

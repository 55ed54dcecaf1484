/*
 * Dagger factory that creates StrutsRuleApplier instances: get() calls the no-argument
 * constructor, then runs the members injector on the new object. create() wraps a given members
 * injector in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.struts;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class StrutsRuleApplier_Factory implements Factory<StrutsRuleApplier> {
  private final MembersInjector<StrutsRuleApplier> strutsRuleApplierMembersInjector;

  public StrutsRuleApplier_Factory(MembersInjector<StrutsRuleApplier> strutsRuleApplierMembersInjector) {  
    // The injector must be non-null; this holds only when assertions are enabled.
    assert strutsRuleApplierMembersInjector != null;
    this.strutsRuleApplierMembersInjector = strutsRuleApplierMembersInjector;
  }

  @Override
  public StrutsRuleApplier get() {  
    return MembersInjectors.injectMembers(strutsRuleApplierMembersInjector, new StrutsRuleApplier());
  }

  public static Factory<StrutsRuleApplier> create(MembersInjector<StrutsRuleApplier> strutsRuleApplierMembersInjector) {  
    return new StrutsRuleApplier_Factory(strutsRuleApplierMembersInjector);
  }
}

/*
 * Dagger factory: each get() builds a new SpringRuleApplier with its no-argument constructor and
 * then runs the members injector on it; the static create method wraps a given injector in a new
 * factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.spring.beans;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class SpringRuleApplier_Factory implements Factory<SpringRuleApplier> {
  private final MembersInjector<SpringRuleApplier> springRuleApplierMembersInjector;

  public SpringRuleApplier_Factory(MembersInjector<SpringRuleApplier> springRuleApplierMembersInjector) {
    assert springRuleApplierMembersInjector != null;
    this.springRuleApplierMembersInjector = springRuleApplierMembersInjector;
  }

  @Override
  public SpringRuleApplier get() {
    return MembersInjectors.injectMembers(springRuleApplierMembersInjector, new SpringRuleApplier());
  }

  public static Factory<SpringRuleApplier> create(MembersInjector<SpringRuleApplier> springRuleApplierMembersInjector) {
   return new SpringRuleApplier_Factory(springRuleApplierMembersInjector);
  }
}

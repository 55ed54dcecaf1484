/*
 * A Dagger Factory that builds JMSEntryPointRuleApplier with its no-argument constructor and then
 * runs the members injector on the new instance.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jms;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

public final class JMSEntryPointRuleApplier_Factory implements Factory<JMSEntryPointRuleApplier> {
  private final MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector;

  public JMSEntryPointRuleApplier_Factory(
      MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector) {
    // Checked only when the JVM runs with assertions enabled.
    assert jMSEntryPointRuleApplierMembersInjector != null;
    this.jMSEntryPointRuleApplierMembersInjector = jMSEntryPointRuleApplierMembersInjector;
  }

  @Override
  public JMSEntryPointRuleApplier get() {
    // Each call builds a new instance and passes it through member injection before returning it.
    return MembersInjectors.injectMembers(
        jMSEntryPointRuleApplierMembersInjector, new JMSEntryPointRuleApplier());
  }

  /**
   * Static entry point that wraps the given members injector in a new factory.
   */
  public static Factory<JMSEntryPointRuleApplier> create(
      MembersInjector<JMSEntryPointRuleApplier> jMSEntryPointRuleApplierMembersInjector) {
    return new JMSEntryPointRuleApplier_Factory(jMSEntryPointRuleApplierMembersInjector);
  }
}

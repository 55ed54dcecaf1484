/*
 * Dagger factory that builds EJBRuleApplier by calling its constructor with the IConfigManager
 * from the provider, then runs the members injector on the new instance. create() wires in the two
 * providers; the constructor asserts that both are non-null when assertions are enabled.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.ejb;

import com.fenvetra.ee.agent.appagent.kernel.spi.IConfigManager;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class EJBRuleApplier_Factory implements Factory<EJBRuleApplier> {
  private final MembersInjector<EJBRuleApplier> eJBRuleApplierMembersInjector;
  private final Provider<IConfigManager> configManagerProvider;

  public EJBRuleApplier_Factory(
      MembersInjector<EJBRuleApplier> eJBRuleApplierMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    assert eJBRuleApplierMembersInjector != null;
    this.eJBRuleApplierMembersInjector = eJBRuleApplierMembersInjector;
    assert configManagerProvider != null;
    this.configManagerProvider = configManagerProvider;
  }

  @Override
  public EJBRuleApplier get() {
    return MembersInjectors.injectMembers(
        eJBRuleApplierMembersInjector, new EJBRuleApplier(configManagerProvider.get()));
  }

  public static Factory<EJBRuleApplier> create(
      MembersInjector<EJBRuleApplier> eJBRuleApplierMembersInjector,
      Provider<IConfigManager> configManagerProvider) {
    return new EJBRuleApplier_Factory(eJBRuleApplierMembersInjector, configManagerProvider);
  }
}

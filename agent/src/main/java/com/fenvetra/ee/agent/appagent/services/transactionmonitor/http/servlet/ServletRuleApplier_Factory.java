/*
 * Builds ServletRuleApplier instances for Dagger. get() pulls an InfinispanConfiguration from the
 * provider and passes it to the constructor. It then runs the members injector on the new object
 * and returns it.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.servlet;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.grid.infinispan.InfinispanConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class ServletRuleApplier_Factory implements Factory<ServletRuleApplier> {
  private final MembersInjector<ServletRuleApplier> servletRuleApplierMembersInjector;
  private final Provider<InfinispanConfiguration> infinispanConfigurationProvider;

  public ServletRuleApplier_Factory(
      MembersInjector<ServletRuleApplier> servletRuleApplierMembersInjector,
      Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    // These null checks run only when the JVM has assertions enabled; otherwise a null argument
    // shows up later, inside get().
    assert servletRuleApplierMembersInjector != null;
    this.servletRuleApplierMembersInjector = servletRuleApplierMembersInjector;
    assert infinispanConfigurationProvider != null;
    this.infinispanConfigurationProvider = infinispanConfigurationProvider;
  }

  @Override
  public ServletRuleApplier get() {
    // Each call constructs a new ServletRuleApplier and asks the provider again; the factory keeps
    // no instance between calls.
    return MembersInjectors.injectMembers(
        servletRuleApplierMembersInjector,
        new ServletRuleApplier(infinispanConfigurationProvider.get()));
  }

  /**
   * Static alternative to the constructor that returns the factory typed as the Factory interface.
   */
  public static Factory<ServletRuleApplier> create(
      MembersInjector<ServletRuleApplier> servletRuleApplierMembersInjector,
      Provider<InfinispanConfiguration> infinispanConfigurationProvider) {
    return new ServletRuleApplier_Factory(
        servletRuleApplierMembersInjector, infinispanConfigurationProvider);
  }
}

/*
 * Dagger factory that builds a new JDBCRulesApplier on each get() from three providers. create()
 * is the static entry point and only calls the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.sessiongrabber.DBSessionGrabberRegistry;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class JDBCRulesApplier_Factory
  implements Factory<JDBCRulesApplier>
{
  private final Provider<JDBCRuleSetsUtility> ruleSetsUtilityProvider;
  private final Provider<JDBCInterceptorsContainer> containerProvider;
  private final Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider;

  public JDBCRulesApplier_Factory(Provider<JDBCRuleSetsUtility> ruleSetsUtilityProvider, Provider<JDBCInterceptorsContainer> containerProvider, Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider)
  {
    // These asserts run only when assertions are enabled; otherwise a null provider surfaces as a
    // NullPointerException at get().
    assert (ruleSetsUtilityProvider != null);
    this.ruleSetsUtilityProvider = ruleSetsUtilityProvider;
    assert (containerProvider != null);
    this.containerProvider = containerProvider;
    assert (dbSessionGrabberRegistryProvider != null);
    this.dbSessionGrabberRegistryProvider = dbSessionGrabberRegistryProvider;
  }

  @Override
  public JDBCRulesApplier get()
  {
    // Each provider is asked for its value on every call, so whether dependencies are shared
    // depends on the providers passed in.
    return new JDBCRulesApplier(this.ruleSetsUtilityProvider.get(), this.containerProvider.get(), this.dbSessionGrabberRegistryProvider.get());
  }

  public static Factory<JDBCRulesApplier> create(Provider<JDBCRuleSetsUtility> ruleSetsUtilityProvider, Provider<JDBCInterceptorsContainer> containerProvider, Provider<DBSessionGrabberRegistry> dbSessionGrabberRegistryProvider)
  {
    return new JDBCRulesApplier_Factory(ruleSetsUtilityProvider, containerProvider, dbSessionGrabberRegistryProvider);
  }
}

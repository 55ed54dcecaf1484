/*
 * Dagger factory for JDBCExitPointDelegate. Each get() takes one instance from each of the three
 * providers, passes them to the constructor, then runs the members injector on the new object. The
 * static create method wraps the given injector and providers in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class JDBCExitPointDelegate_Factory implements
    Factory<JDBCExitPointDelegate> {
  private final MembersInjector<JDBCExitPointDelegate> membersInjector;
  private final Provider<JDBCRulesApplier> jdbcRulesApplierProvider;
  private final Provider<DB2RuleApplier> db2RuleApplierProvider;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public JDBCExitPointDelegate_Factory(MembersInjector<JDBCExitPointDelegate> membersInjector, Provider<JDBCRulesApplier> jdbcRulesApplierProvider, Provider<DB2RuleApplier> db2RuleApplierProvider, Provider<JDBCConfiguration> jdbcConfigurationProvider) {  
    // These checks run only when assertions are enabled; otherwise a null argument is stored as
    // is.
    assert membersInjector != null;
    this.membersInjector = membersInjector;
    assert jdbcRulesApplierProvider != null;
    this.jdbcRulesApplierProvider = jdbcRulesApplierProvider;
    assert db2RuleApplierProvider != null;
    this.db2RuleApplierProvider = db2RuleApplierProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public JDBCExitPointDelegate get() {
    // Member injection runs after construction, so injected members are not yet set while the
    // constructor runs.
    return MembersInjectors.injectMembers(
        membersInjector, new JDBCExitPointDelegate(jdbcRulesApplierProvider.get(), db2RuleApplierProvider.get(), jdbcConfigurationProvider.get()));
  }

  public static Factory<JDBCExitPointDelegate> create(MembersInjector<JDBCExitPointDelegate> membersInjector, Provider<JDBCRulesApplier> jdbcRulesApplierProvider, Provider<DB2RuleApplier> db2RuleApplierProvider, Provider<JDBCConfiguration> jdbcConfigurationProvider) {    
    return new JDBCExitPointDelegate_Factory(membersInjector, jdbcRulesApplierProvider, db2RuleApplierProvider, jdbcConfigurationProvider);
  }
}

/*
 * Supplies DatastaxExitPointInterceptor instances for Dagger. get() obtains a JDBCConfiguration
 * from its provider, builds a new interceptor with it, and runs the members injector on that
 * instance before returning it. create() is a static shortcut to the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DatastaxExitPointInterceptor_Factory
    implements Factory<DatastaxExitPointInterceptor> {
  private final MembersInjector<DatastaxExitPointInterceptor> datastaxExitPointInterceptorMembersInjector;

  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public DatastaxExitPointInterceptor_Factory(
      MembersInjector<DatastaxExitPointInterceptor> datastaxExitPointInterceptorMembersInjector,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    // These null checks run only when assertions are enabled. Otherwise a null provider fails
    // later, at the first get() call.
    assert datastaxExitPointInterceptorMembersInjector != null;
    this.datastaxExitPointInterceptorMembersInjector = datastaxExitPointInterceptorMembersInjector;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public DatastaxExitPointInterceptor get() {
    // Each call creates a new interceptor and asks the configuration provider again.
    return MembersInjectors.injectMembers(
        datastaxExitPointInterceptorMembersInjector,
        new DatastaxExitPointInterceptor(jdbcConfigurationProvider.get()));
  }

  public static Factory<DatastaxExitPointInterceptor> create(
      MembersInjector<DatastaxExitPointInterceptor> datastaxExitPointInterceptorMembersInjector,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new DatastaxExitPointInterceptor_Factory(
        datastaxExitPointInterceptorMembersInjector, jdbcConfigurationProvider);
  }
}

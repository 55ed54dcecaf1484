/*
 * Dagger factory for CouchbaseExitInterceptor that keeps one Provider per constructor argument,
 * plus a members injector. Each get() takes a value from every provider, calls the constructor
 * with them in its declared order, and passes the new instance through members injection before
 * returning it. The static create method builds the factory from the same six arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.couchbase;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class CouchbaseExitInterceptor_Factory implements Factory<CouchbaseExitInterceptor> {
  private final MembersInjector<CouchbaseExitInterceptor> couchbaseExitInterceptorMembersInjector;
  private final Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
  private final Provider<CouchbaseConfiguration> couchbaseConfigurationProvider;

  public CouchbaseExitInterceptor_Factory(
      MembersInjector<CouchbaseExitInterceptor> couchbaseExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<CouchbaseConfiguration> couchbaseConfigurationProvider) {
    // These null checks are Java assert statements and run only when assertions are enabled.
    // Otherwise a null provider is stored and fails only when get() calls it.
    assert couchbaseExitInterceptorMembersInjector != null;
    this.couchbaseExitInterceptorMembersInjector = couchbaseExitInterceptorMembersInjector;
    assert asyncExitADDRegistrarProvider != null;
    this.asyncExitADDRegistrarProvider = asyncExitADDRegistrarProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
    this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert couchbaseRequestReflectorProvider != null;
    this.couchbaseRequestReflectorProvider = couchbaseRequestReflectorProvider;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert couchbaseConfigurationProvider != null;
    this.couchbaseConfigurationProvider = couchbaseConfigurationProvider;
  }

  @Override 
  public CouchbaseExitInterceptor get() {
    // Builds a new instance on every call, since this factory caches nothing, so any
    // single-instance behaviour has to come from whatever wraps it. The argument order must match
    // the constructor: registrar, registration-info registry, reflector, JDBC configuration,
    // Couchbase configuration.
    return MembersInjectors.injectMembers(
        couchbaseExitInterceptorMembersInjector,
        new CouchbaseExitInterceptor(
            asyncExitADDRegistrarProvider.get(),
            asyncExitADDRegInfoRegistryProvider.get(),
            couchbaseRequestReflectorProvider.get(),
            jdbcConfigurationProvider.get(),
            couchbaseConfigurationProvider.get()));
  }

  /**
   * Equivalent to calling the constructor, but typed as Factory so callers depend only on the
   * interface.
   */
  public static Factory<CouchbaseExitInterceptor> create(
      MembersInjector<CouchbaseExitInterceptor> couchbaseExitInterceptorMembersInjector,
      Provider<AsyncExitADDRegistrar> asyncExitADDRegistrarProvider,
      Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,
      Provider<CouchbaseRequestReflector> couchbaseRequestReflectorProvider,
      Provider<JDBCConfiguration> jdbcConfigurationProvider,
      Provider<CouchbaseConfiguration> couchbaseConfigurationProvider) {  
    return new CouchbaseExitInterceptor_Factory(
        couchbaseExitInterceptorMembersInjector,
        asyncExitADDRegistrarProvider,
        asyncExitADDRegInfoRegistryProvider,
        couchbaseRequestReflectorProvider,
        jdbcConfigurationProvider,
        couchbaseConfigurationProvider);
  }
}

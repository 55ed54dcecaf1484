/*
 * Builds Datastax1ExitPointInterceptor objects for Dagger: get() takes a JDBCConfiguration from
 * its provider, passes it to the constructor, then runs the members injector on the new object
 * before returning it. The static create method only wraps its two arguments in a new factory.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Datastax1ExitPointInterceptor_Factory  implements Factory<Datastax1ExitPointInterceptor>
{
  private final MembersInjector<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorMembersInjector;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
  public Datastax1ExitPointInterceptor_Factory (  MembersInjector<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorMembersInjector,   Provider<JDBCConfiguration> jdbcConfigurationProvider )
  { 
                    // The asserts run only when the JVM has assertions enabled; without them a
                    // null argument is stored and the failure shows up only when get() uses it.
                    assert datastax1ExitPointInterceptorMembersInjector != null;
        this.datastax1ExitPointInterceptorMembersInjector = datastax1ExitPointInterceptorMembersInjector;
    assert jdbcConfigurationProvider != null;
        this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }  @Override public Datastax1ExitPointInterceptor get()
  {
    // Constructor injection happens first and member injection second, so injected members are set
    // on a fully built object. Each call makes a new instance because this factory keeps no cache.
    return MembersInjectors.injectMembers(
        datastax1ExitPointInterceptorMembersInjector, new Datastax1ExitPointInterceptor(jdbcConfigurationProvider.get()));
  }

  public static Factory<Datastax1ExitPointInterceptor> create(
          MembersInjector<Datastax1ExitPointInterceptor> datastax1ExitPointInterceptorMembersInjector,    Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new Datastax1ExitPointInterceptor_Factory(
        datastax1ExitPointInterceptorMembersInjector,    jdbcConfigurationProvider);
  }
}

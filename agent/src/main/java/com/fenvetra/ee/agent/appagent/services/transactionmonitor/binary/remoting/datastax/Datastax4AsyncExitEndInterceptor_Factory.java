/*
 * Creates Datastax4AsyncExitEndInterceptor objects for Dagger. get() asks each of the five
 * providers for a value and passes them to the constructor in this order: constructor args, ADD
 * registration info registry, ADD registrar, JDBC configuration and sensitive data scrubber. It
 * then runs the members injector on the new instance. create is a static shortcut for the
 * constructor with the same six arguments.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.binary.remoting.datastax;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegInfoRegistry;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.http.correlation.async.AsyncExitADDRegistrar;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;
import com.fenvetra.ee.agent.util.scrub.SensitiveDataScrubber;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class Datastax4AsyncExitEndInterceptor_Factory  implements Factory<Datastax4AsyncExitEndInterceptor>
{
  private final MembersInjector<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorMembersInjector;
  /**
   * One provider per constructor parameter. Each is asked for a value on every get(), not when the
   * factory is built.
   */
  private final Provider<AFTEPConstructorArgs> argsProvider;
  private final Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider;
  private final Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;
  private final Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider;
  public Datastax4AsyncExitEndInterceptor_Factory (  MembersInjector<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorMembersInjector,   Provider<AFTEPConstructorArgs> argsProvider,   Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,   Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,   Provider<JDBCConfiguration> jdbcConfigurationProvider,   Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider )
  { 
                    // The asserts run only with assertions enabled; without them a null argument
                    // is stored and the failure appears only when get() reaches it.
                    assert datastax4AsyncExitEndInterceptorMembersInjector != null;
        this.datastax4AsyncExitEndInterceptorMembersInjector = datastax4AsyncExitEndInterceptorMembersInjector;
    assert argsProvider != null;
        this.argsProvider = argsProvider;
    assert asyncExitADDRegInfoRegistryProvider != null;
        this.asyncExitADDRegInfoRegistryProvider = asyncExitADDRegInfoRegistryProvider;
    assert exitADDRegistrarProvider != null;
        this.exitADDRegistrarProvider = exitADDRegistrarProvider;
    assert jdbcConfigurationProvider != null;
        this.jdbcConfigurationProvider = jdbcConfigurationProvider;
    assert sensitiveDataScrubberProvider != null;
        this.sensitiveDataScrubberProvider = sensitiveDataScrubberProvider;
  }  @Override public Datastax4AsyncExitEndInterceptor get()
  {
    // Java evaluates the arguments left to right, so the providers are queried in parameter order.
    // The constructor's own lookups, the registry's Datastax registration info and the "Cassandra
    // CQL" delegate, run inside this call; each call builds a new object.
    return MembersInjectors.injectMembers(
        datastax4AsyncExitEndInterceptorMembersInjector, new Datastax4AsyncExitEndInterceptor(argsProvider.get(),     asyncExitADDRegInfoRegistryProvider.get(),     exitADDRegistrarProvider.get(),     jdbcConfigurationProvider.get(),     sensitiveDataScrubberProvider.get()));
  }

  /**
   * Adds no checks beyond the constructor's asserts and returns the factory typed as the Factory
   * interface.
   */
  public static Factory<Datastax4AsyncExitEndInterceptor> create(
          MembersInjector<Datastax4AsyncExitEndInterceptor> datastax4AsyncExitEndInterceptorMembersInjector,    Provider<AFTEPConstructorArgs> argsProvider,    Provider<AsyncExitADDRegInfoRegistry> asyncExitADDRegInfoRegistryProvider,    Provider<AsyncExitADDRegistrar> exitADDRegistrarProvider,    Provider<JDBCConfiguration> jdbcConfigurationProvider,    Provider<SensitiveDataScrubber> sensitiveDataScrubberProvider) {
    return new Datastax4AsyncExitEndInterceptor_Factory(
        datastax4AsyncExitEndInterceptorMembersInjector,    argsProvider,    asyncExitADDRegInfoRegistryProvider,    exitADDRegistrarProvider,    jdbcConfigurationProvider,    sensitiveDataScrubberProvider);
  }
}

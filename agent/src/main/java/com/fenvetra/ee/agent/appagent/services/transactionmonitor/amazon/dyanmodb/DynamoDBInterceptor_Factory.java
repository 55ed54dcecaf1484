/*
 * Dagger factory for DynamoDBInterceptor. get() asks the provider for a JDBCConfiguration, passes
 * it to the constructor, then runs the members injector over the new object before returning it.
 * create() is the static way to build the factory from those two collaborators.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.amazon.dyanmodb;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.JDBCConfiguration;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DynamoDBInterceptor_Factory implements Factory<DynamoDBInterceptor> {
  private final MembersInjector<DynamoDBInterceptor> dynamoDBInterceptorMembersInjector;
  private final Provider<JDBCConfiguration> jdbcConfigurationProvider;

  public DynamoDBInterceptor_Factory(
      MembersInjector<DynamoDBInterceptor> dynamoDBInterceptorMembersInjector,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    // These asserts reject null collaborators only when the JVM runs with assertions enabled;
    // otherwise a null goes unnoticed until get() is called.
    assert dynamoDBInterceptorMembersInjector != null;
    this.dynamoDBInterceptorMembersInjector = dynamoDBInterceptorMembersInjector;
    assert jdbcConfigurationProvider != null;
    this.jdbcConfigurationProvider = jdbcConfigurationProvider;
  }

  @Override
  public DynamoDBInterceptor get() {
    // Each call constructs a new interceptor with a freshly provided configuration.
    return MembersInjectors.injectMembers(
        dynamoDBInterceptorMembersInjector, new DynamoDBInterceptor(jdbcConfigurationProvider.get()));
  }

  public static Factory<DynamoDBInterceptor> create(
      MembersInjector<DynamoDBInterceptor> dynamoDBInterceptorMembersInjector,
      Provider<JDBCConfiguration> jdbcConfigurationProvider) {
    return new DynamoDBInterceptor_Factory(
        dynamoDBInterceptorMembersInjector, jdbcConfigurationProvider);
  }
}

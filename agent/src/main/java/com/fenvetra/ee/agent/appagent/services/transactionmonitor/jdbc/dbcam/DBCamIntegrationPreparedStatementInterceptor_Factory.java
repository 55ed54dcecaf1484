/*
 * Supplies DBCamIntegrationPreparedStatementInterceptor instances for Dagger dependency injection.
 * Each get() builds a new interceptor with the value the SQLDataCollectorUtil provider gives at
 * that moment, then runs the members injector to fill its injected fields and returns it. create
 * is a static shortcut for the constructor.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.SQLDataCollectorUtil;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;

import javax.inject.Provider;

public final class DBCamIntegrationPreparedStatementInterceptor_Factory implements Factory<DBCamIntegrationPreparedStatementInterceptor> {
  private final MembersInjector<DBCamIntegrationPreparedStatementInterceptor> dBCamIntegrationPreparedStatementInterceptorMembersInjector;
  private final Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider;

  public DBCamIntegrationPreparedStatementInterceptor_Factory(MembersInjector<DBCamIntegrationPreparedStatementInterceptor> dBCamIntegrationPreparedStatementInterceptorMembersInjector, Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider) {  
    // These asserts run only with assertions enabled; otherwise a null is accepted and the failure
    // shows up at get().
    assert dBCamIntegrationPreparedStatementInterceptorMembersInjector != null;
    this.dBCamIntegrationPreparedStatementInterceptorMembersInjector = dBCamIntegrationPreparedStatementInterceptorMembersInjector;
    assert sqlDataCollectorUtilProvider != null;
    this.sqlDataCollectorUtilProvider = sqlDataCollectorUtilProvider;
  }

  @Override
  public DBCamIntegrationPreparedStatementInterceptor get() {  
    // Members are injected after the constructor returns, so injected fields are not yet set while
    // the constructor runs.
    return MembersInjectors.injectMembers(dBCamIntegrationPreparedStatementInterceptorMembersInjector, new DBCamIntegrationPreparedStatementInterceptor(sqlDataCollectorUtilProvider.get())); 
  }

  public static Factory<DBCamIntegrationPreparedStatementInterceptor> create(MembersInjector<DBCamIntegrationPreparedStatementInterceptor> dBCamIntegrationPreparedStatementInterceptorMembersInjector, Provider<SQLDataCollectorUtil> sqlDataCollectorUtilProvider) {  
    return new DBCamIntegrationPreparedStatementInterceptor_Factory(dBCamIntegrationPreparedStatementInterceptorMembersInjector, sqlDataCollectorUtilProvider);
  }
}

/*
 * Holds the five JDBC statement interceptors in one singleton, so callers can fetch any of them
 * from a single injected object instead of asking for each one separately.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.dbcam.DBCamIntegrationPreparedStatementInterceptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class JDBCInterceptorsContainer {
    private final  PreparedStatementInterceptor preparedStatementInterceptor;
    private final  PreparedStatementBindInterceptor preparedStatementBindInterceptor;
    private final  PreparedStatementNullBindInterceptor preparedStatementNullBindInterceptor;
    private final  DBCamIntegrationPreparedStatementInterceptor dbCamIntegrationPreparedStatementInterceptor;
    private final  UpdateBatchInterceptor updateBatchInterceptor;

    /**
     * The interceptors are stored exactly as supplied by injection. This constructor does no null
     * checks, so a null argument would only show up when a caller uses the matching getter.
     */
    @Inject
    public JDBCInterceptorsContainer(PreparedStatementInterceptor preparedStatementInterceptor,
                                     PreparedStatementBindInterceptor preparedStatementBindInterceptor,
                                     PreparedStatementNullBindInterceptor preparedStatementNullBindInterceptor,
                                     DBCamIntegrationPreparedStatementInterceptor dbCamIntegrationPreparedStatementInterceptor,
                                     UpdateBatchInterceptor updateBatchInterceptor) {
        this.preparedStatementInterceptor = preparedStatementInterceptor;
        this.preparedStatementBindInterceptor = preparedStatementBindInterceptor;
        this.preparedStatementNullBindInterceptor = preparedStatementNullBindInterceptor;
        this.dbCamIntegrationPreparedStatementInterceptor = dbCamIntegrationPreparedStatementInterceptor;
        this.updateBatchInterceptor = updateBatchInterceptor;
    }

    /**
     * Each getter returns the same instance on every call, because the fields are final and set
     * once in the constructor.
     */
    public PreparedStatementInterceptor getPreparedStatementInterceptor() {
        return preparedStatementInterceptor;
    }

    public PreparedStatementBindInterceptor getPreparedStatementBindInterceptor() {
        return preparedStatementBindInterceptor;
    }

    public PreparedStatementNullBindInterceptor getPreparedStatementNullBindInterceptor() {
        return preparedStatementNullBindInterceptor;
    }

    public DBCamIntegrationPreparedStatementInterceptor getDbCamIntegrationPreparedStatementInterceptor() {
        return dbCamIntegrationPreparedStatementInterceptor;
    }

    public UpdateBatchInterceptor getUpdateBatchInterceptor() {
        return updateBatchInterceptor;
    }
}

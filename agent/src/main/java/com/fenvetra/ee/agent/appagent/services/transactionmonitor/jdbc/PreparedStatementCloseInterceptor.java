/*
 * Drops a statement's entry from SqlCacheHolder once the statement's close call has finished. Only
 * the end callback does work. It checks the static transaction monitor for a current transaction
 * or request context. When one is present or the holder caches globally, it asks the holder to
 * remove the mapping for the closed object, passing whether a local context was active.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;

/**
 * Interceptor for {@link java.sql.Statement}'s close method.
 *
 */
public class PreparedStatementCloseInterceptor extends AFastTrackedMethodInterceptor {
    private static final String DESC = "exit.jdbc.PreparedStatementClose";
    private static final String NAME = "com.fenvetra.PreparedStatementCloseInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementCloseInterceptor.ordinal();

    private final SqlCacheHolder sqlCacheHolder;

    /**
     * Takes the holder directly instead of by injection; it must be the same holder the other JDBC
     * interceptors write to for the removal to have any effect.
     */
    public PreparedStatementCloseInterceptor(SqlCacheHolder sqlCacheHolder) {
        this.sqlCacheHolder = sqlCacheHolder;
    }

    @Override
    public String getName() {
        return NAME;
    }

    public String getDescription() {
        return DESC;
    }

    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                Object[] paramValues, int transformationId) {
        return null;
    }

    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                             Object[] paramValues, Throwable thrownException, Object returnValue,
                             int transformationId) {
        boolean localTransactionEnabled = (TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction() != null) ||
                (TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext() != null);
        //Remove statement records when global caching is on or a transaction is active.
        if (sqlCacheHolder.isGlobalCachingOn() || localTransactionEnabled) {
            // thrownException is not consulted, so the mapping is removed whether or not close
            // threw.
            sqlCacheHolder.removeSqlMapping(invokedObject, localTransactionEnabled);
        }
    }

    public int getInterceptorId() {
        return ID;
    }

    /**
     * The begin callback returns null without reading anything, so no arguments are passed.
     */
    public boolean shouldPassParamsToOnMethodBegin() {
        return false;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
}

/*
 * Records which SQL text produced each prepared statement. After the intercepted call returns, the
 * returned statement object is stored in the shared SqlCacheHolder with the trimmed SQL from the
 * call's first argument and the calling class name. Nothing happens on method entry. The mapping
 * is only added when SQL caching is on globally or the current thread has a transaction or request
 * context. The flag methods ask the engine for parameters, the end callback and the return value.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;

public class PreparedStatementMappingInterceptor extends AFastTrackedMethodInterceptor {

    public static final IADLogger logger = ADLoggerFactory.getLogger(
            "com.fenvetra.tm.jdbc.PreparedStatementMappingInterceptor");

    private static final String NAME = "com.fenvetra.PreparedStatementMappingInterceptor";
    private static final String DESC = "exit.jdbc.PreparedStatementMapping";
    /**
     * This is the ordinal of this interceptor's entry in the registry enum, so reordering that
     * enum changes the id that getInterceptorId returns.
     */
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementMappingInterceptor
            .ordinal();
    private final SqlCacheHolder sqlCacheHolder;

    public PreparedStatementMappingInterceptor(SqlCacheHolder sqlCacheHolder) {
        this.sqlCacheHolder = sqlCacheHolder;
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESC;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName,
                                       Object[] paramValues, int transformationId) {
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className,
                                   String methodName, Object[] paramValues,
                                   Throwable thrownException, Object returnValue,
                                   int transformationId) {
        // Without a statement object there is nothing to key a mapping on, so the call only logs
        // at debug level and stops.
        if (returnValue == null) {
            if (logger.isDebugEnabled()) {
                logger.debugParams(
                        "Null PreparedStatement not cached for class {}, exception thrown {} ",
                        invokedObject.getClass(), thrownException.getMessage());
            }
            return;
        }
        // True when the monitor reports either a current transaction or a current request context;
        // it gates caching and is also passed into the cache along with the mapping.
        boolean localTransactionEnabled =   TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction()!=null
                                            || TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext()!=null;
        //Add in cache only if global caching for SQL is enabled or local transactions are enabled
        if (sqlCacheHolder.isGlobalCachingOn() || localTransactionEnabled) {
            Object preparedStatement = returnValue;
            // The first argument is taken as the SQL string and trimmed, so "  SELECT 1 " is
            // stored as "SELECT 1"; a first argument that is not a String throws
            // ClassCastException here.
            String sql = ((String) paramValues[0]).trim();
            sqlCacheHolder.addSqlMapping(className, preparedStatement, sql,localTransactionEnabled);
            if (logger.isTraceEnabled()) {
                logger.trace("Adding query mapping for " + sql);
            }
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin() {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd() {
        return true;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return true;
    }
}

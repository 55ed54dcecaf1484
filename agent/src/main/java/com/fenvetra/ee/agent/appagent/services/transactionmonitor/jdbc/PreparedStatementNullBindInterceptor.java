/*
 * Records SQL NULL bindings for prepared statements. On entry to the intercepted call,
 * bind-variable capture must be configured and the thread must have a transaction or request
 * context. When both hold, the Integer first argument is treated as a parameter index and stored
 * with SQLNormalizer.NULL_MARKER for the invoked statement in the shared SqlCacheHolder. The end
 * callback is switched off, so all work happens in onMethodBeginTracked and no state is carried to
 * the end of the call.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.TransactionMonitor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per injection graph, so the cache holder and configuration it holds are shared by
 * every intercepted call.
 */
@Singleton
public class PreparedStatementNullBindInterceptor extends AFastTrackedMethodInterceptor {

    public static final String NAME = "com.fenvetra.PreparedStatementNullBindInterceptor";

    private final static String DESCRIPTION = "exit.jdbc.PreparedStatementNullBind";

    private static final int ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementNullBindInterceptor.ordinal();

    private final SqlCacheHolder sqlCacheHolder;
    private final JDBCConfiguration jdbcConfiguration;

    @Inject
    public PreparedStatementNullBindInterceptor(SqlCacheHolder sqlCacheHolder, JDBCConfiguration jdbcConfiguration) {
        this.sqlCacheHolder = sqlCacheHolder;
        this.jdbcConfiguration = jdbcConfiguration;
    }


    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }

    @Override
    public Object onMethodBeginTracked(Object invokedObject, String className, String methodName, Object[] paramValues, int transformationId) {
        TransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();
        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();
        ICurrentRequestContext crc = txMonitor.getCurrentRequestContext();
        // With no arguments there is no parameter index to record, so the call is ignored.
        if(paramValues==null || paramValues.length<1){
            return null;
        }

        //populate the bindVariables in sqlCacheHolder.
        if (jdbcConfiguration.areBindVariablesCaptured()) {
            // Only an Integer first argument is recorded. For example, a first argument of 3
            // stores NULL_MARKER at index 3 for this statement, while any other type leaves the
            // cache unchanged.
            if (paramValues[0] instanceof Integer) {
                if (ctc != null || crc != null) {
                    sqlCacheHolder.addBindVariable(invokedObject, className, (Integer) paramValues[0], SQLNormalizer.NULL_MARKER);
                }
            }
        }
        // Returning null hands no state on; the end callback is disabled anyway by
        // shouldCallOnMethodEnd.
        return null;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        //overridden to do nothing.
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
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd() {
        return false;
    }
}

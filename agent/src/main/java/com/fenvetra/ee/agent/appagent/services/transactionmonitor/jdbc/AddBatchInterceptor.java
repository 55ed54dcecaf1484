/*
 * Records what is added to a JDBC batch so that the batch can later be described in a transaction
 * snapshot. On each entry to the batch-add method, it looks up the current transaction. Only when
 * one exists and has snapshots enabled does it pass the statement to the SQL cache, either with
 * the SQL text or with the class name for collecting bind variables. shouldCallOnMethodEnd returns
 * false, and the end hook is empty.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.bciengine.AFastTrackedMethodInterceptor;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ITransactionMonitor;

public class AddBatchInterceptor extends AFastTrackedMethodInterceptor
{
    /**
     * Shared cache for batch SQL and bind variables. The statement object is the first argument of
     * each cache call, which ties the entries to that statement.
     */
    private final SqlCacheHolder sqlCacheHolder;
    private static final String NAME =
            "com.fenvetra.AddBatchInterceptor";
    private static final String DESCRIPTION =
            "exit.jdbc.AddBatchInterceptor";
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCAddBatchInterceptor.ordinal();

    public AddBatchInterceptor(final SqlCacheHolder sqlCacheHolder)
    {
        this.sqlCacheHolder = sqlCacheHolder;
    }

    /**
     * Get a string representation of this BCI; NOT name of traced class or method.
     *
     * @return String representation of AppAgent class name
     */
    @Override
    public String getName()
    {
        return NAME;
    }

    /**
     * Get a string description for this transformation.
     *
     * @return Description string
     */
    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }

    @Override
    public Object onMethodBeginTracked(
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final int transformationId)
    {
        ITransactionMonitor txMonitor = TransactionMonitoringService.getTransactionMonitor();

        ICurrentTransactionContext ctc = txMonitor.getCurrentTransaction();

        // Outside a transaction, or when snapshots are off, the call is ignored, so additions to
        // the batch made then are not recorded.
        if (ctc != null && ctc.isSnapshotEnabled()) {
            // Static statement add to batch. This is for regular statements only
            Object statement = invokedObject;
            // The argument count selects the case. Statement.addBatch(String) has one argument,
            // the SQL, while PreparedStatement.addBatch() has none. Any count other than one is
            // treated as a prepared statement.
            if (paramValues.length == 1) {

                // The cast relies on the single argument being the SQL String, as in
                // Statement.addBatch(String).
                String sql = (String) paramValues[0];

                sqlCacheHolder.addStatementBatchSql(statement, sql);
            }
            else { //prep statement add to batch
                // No SQL is passed here; the cache receives the statement and its class name to
                // record the current bind variables.
                sqlCacheHolder.addPreparedStatementBatchBindVariables(statement, className);
            }
        }

        // No state is needed at method end, so null is returned.
        return null;
    }

    @Override
    public void onMethodEndTracked(
            final Object state,
            final Object invokedObject,
            final String className,
            final String methodName,
            final Object[] paramValues,
            final Throwable thrownException,
            final Object returnValue,
            final int transformationId)
    {
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    public boolean shouldPassParamsToOnMethodBegin()
    {
        return true;
    }

    @Override
    public boolean shouldCallOnMethodEnd()
    {
        return false;
    }

    @Override
    public boolean shouldPassReturnValueToOnMethodEnd()
    {
        return false;
    }
}

/*
 * Reports JDBC batch executions as exit calls. The SQL and bind data are read from batch metadata
 * that SqlCacheHolder keeps per statement object. When a snapshot is taken, that metadata becomes
 * either a detail string from the statement-batch helper, a prepared-statement SQL with its bind
 * variables, or a SQL with its add-batch count. The cached batch data is cleared once the
 * originating tracked call ends. Analytics collection is handed to SQLDataCollectorUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.AFTEPConstructorArgs;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.BatchMetaData;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc.cache.SqlCacheHolder;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IBTContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.configuration.spi.IAgentSchedulerManager;
import com.fenvetra.ee.agent.util.javalang.ADInteger;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class UpdateBatchInterceptor extends AJDBCInterceptor
{
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.UpdateBatchInterceptor");
    private static final int ID = FastInterceptorClassRegistry.Id.JDBCUpdateBatchInteceptor.ordinal();
    private static final String NAME = "com.fenvetra.UpdateBatchInterceptor";
    private static final String DESCRIPTION = "exit.jdbc.UpdateBatch";
    /**
     * A single array shared by every exit call, so it carries only the constant Batch Update query
     * type.
     */
    private static final NameValuePair[] props = new NameValuePair[]{ new NameValuePair("Query Type", UpdateBatchConstants.SQL_BATCH_UPDATE)};
    private final SQLDataCollectorUtil sqlDataCollectorUtil;
    private final BatchSqlQueryDetailStringUtil detailStringUtil;

    @Inject
    public UpdateBatchInterceptor(SqlCacheHolder sqlCacheHolder, JDBCReflector jdbcReflector,
                                  JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager,
                                  SQLDataCollectorUtil sqlDataCollectorUtil,
                                  BatchSqlQueryDetailStringUtil detailStringUtil) {
        super(sqlCacheHolder, jdbcReflector, jdbcConfiguration, schedulerManager);
        this.sqlDataCollectorUtil = sqlDataCollectorUtil;
        this.detailStringUtil = detailStringUtil;
    }

    /**
     * Variant that passes explicit constructor arguments and the shared host resolver to the
     * superclass instead of the four-argument path.
     */
    protected UpdateBatchInterceptor(SqlCacheHolder sqlCacheHolder, JDBCReflector jdbcReflector, JDBCConfiguration jdbcConfiguration, IAgentSchedulerManager schedulerManager, SQLDataCollectorUtil sqlDataCollectorUtil, BatchSqlQueryDetailStringUtil detailStringUtil, AFTEPConstructorArgs constructorArgs) {
        super(sqlCacheHolder, jdbcReflector, schedulerManager, JDBCHostResolver.getInstance(), jdbcConfiguration, constructorArgs);
        this.sqlDataCollectorUtil = sqlDataCollectorUtil;
        this.detailStringUtil = detailStringUtil;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId)
    {
        // Read before the superclass runs, so the check below uses the exit call that was current
        // when this method ended.
        CurrentExitCall currentExitCall = txMonitor.getCurrentExitCall();
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        // Only the call whose state originated the exit call clears the cache, so an inner tracked
        // call on the same statement does not discard data still needed.
        if (currentExitCall != null && currentExitCall.isOriginatingCall(state))
        {
            // Done after super.onMethodEndTracked, so anything the superclass reads from the cache
            // during end processing is still present.
            sqlCacheHolder.clearBatchData(invokedObject);
        }
    }

    @Override
    public int getInterceptorId()
    {
        return ID;
    }

    @Override
    protected Connection getConnection(Object invokedObject, Object[] paramValues, Object returnValue) throws SQLException
    {
        // Assumes the intercepted object is a java.sql.Statement; any other object raises
        // ClassCastException.
        return ((Statement) invokedObject).getConnection();
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException, Object returnValue, SnapshotExitCall exitCall)
    {
        // Without a BT context or current transaction no properties or detail are added at all.
        IBTContext btContext = threadLocalManager.heavyDutyExtractOrCreateBTContext();
        if (btContext == null) return;
        ICurrentTransactionContext ctc = btContext.getCurrentTransaction();
        if (ctc == null)
        {
            // nothing we can do here
            return;
        }
        
        if (ctc.isSnapshotEnabled())
        {

            exitCall.addProperties(props);

            // Cases are tried in order: no metadata, a plain statement batch, non-empty bind
            // variables, then a non-empty query map. If none applies, only the Query Type property
            // is set.
            BatchMetaData batchMetaData = sqlCacheHolder.getBatchData(invokedObject);
            if (batchMetaData == null)
            {
                // Falls back to the single SQL cached for the statement, then to the fixed "no
                // queries captured" text.
                String sql = sqlCacheHolder.getSql(invokedObject, className);
                if(sql != null){
                    exitCall.setDetailString(sql);
                }else 
                exitCall.setDetailString(UpdateBatchConstants.NO_QUERIES_CAPTURED);
                return;
            }

            if(batchMetaData.isStatement()){
                detailStringUtil.buildAndSetDetailForStatementBatch(exitCall, batchMetaData);
                return;
            }

            List<Object[]> bindVars = batchMetaData.getBatchOfBindVariables();
            if(bindVars != null && !bindVars.isEmpty()){
                addBindVariablesToSnapshotExitCall(batchMetaData, exitCall);
                return;
            }

            Map<String, ADInteger> queryMap = batchMetaData.getQueryMap();
            if(queryMap != null && !queryMap.isEmpty()){
                addQueryMapDataToSnapshotExitCall(batchMetaData, queryMap, exitCall);
                return;
            }

        }
    }

    private void addBindVariablesToSnapshotExitCall(BatchMetaData batchMetaData, SnapshotExitCall exitCall) {
        exitCall.setDetailString(batchMetaData.getRawSql());
        exitCall.addBindVariables(batchMetaData.getBatchOfBindVariables());
        exitCall.setQueryDroppedCount(batchMetaData.getQueryDroppedCount());
        exitCall.setPreparedStmtBatch(true);
    }

    private void addQueryMapDataToSnapshotExitCall(BatchMetaData batchMetaData,
                                                          Map<String, ADInteger> queryMap, SnapshotExitCall exitCall){
        String query = batchMetaData.getRawSql();
        exitCall.setDetailString(query);
        // Expects the raw SQL to be a key in the query map; the count is the number of times that
        // SQL was added to the batch.
        exitCall.setAddBatchCountForPS(queryMap.get(query).get());
        exitCall.setQueryDroppedCount(batchMetaData.getQueryDroppedCount());
        exitCall.setPreparedStmtBatch(true);
    }

    @Override
    protected void addDataForAnalytics(Object invokedObject, String className, Object[] paramValues, ICurrentTransactionContext context, CurrentExitCall currentExitCall, boolean collectDataForAnalytics) {
        IAnalyticsCollector analyticsCollector = threadLocalManager.heavyDutyExtractOrCreateBTContext().getAnalyticsCollector();
        // All three conditions must hold; the collector's enabled flag is checked first, so the
        // transaction check is skipped when analytics is off.
        if (analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(context) && collectDataForAnalytics) {
            analyticsCollector.addExitCall(currentExitCall);
            sqlDataCollectorUtil.addSqlDataForAnalytics(context, currentExitCall, invokedObject, className, analyticsCollector, logger);
        }
    }
    
    @Override
    public String getName()
    {
        return NAME;
    }

    @Override
    public String getDescription()
    {
        return DESCRIPTION;
    }
}

/*
 * Reports executions of prepared statements as database exit calls, building on
 * AJDBCStatementInterceptor. Before delegating to the superclass, its end callback decides whether
 * this invocation started the current exit call. If so, it clears the statement's bind values from
 * SqlCacheHolder after the superclass has finished. The snapshot hooks read the SQL cached for the
 * statement to fill the detail string, bind values and properties such as query type, statement
 * type and an optional DB2 SSID. The analytics hook hands the exit call and its SQL data to the
 * analytics collector through SQLDataCollectorUtil.
 */
package com.fenvetra.ee.agent.appagent.services.transactionmonitor.jdbc;

import com.fenvetra.ee.agent.appagent.kernel.bootimpl.FastInterceptorClassRegistry;
import com.fenvetra.ee.agent.appagent.services.analytics.IAnalyticsCollector;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.TransactionMonitoringService;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.common.CurrentExitCall;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentRequestContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.ICurrentTransactionContext;
import com.fenvetra.ee.agent.appagent.services.transactionmonitor.nonboot.spi.IRequestDataStore;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.controller.api.dto.NameValuePair;
import com.fenvetra.ee.controller.api.dto.transactionmonitor.SnapshotExitCall;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreparedStatementInterceptor extends AJDBCStatementInterceptor {
    private static final int LOG_THRESHOLD = 5;
    private static final long LOG_MIN_INTERVAL = 60 * 1000L;
    private static final IADLogger logger = ADLoggerFactory.getLogger("com.fenvetra.tm.jdbc.PreparedStatementInterceptor");
    /**
     * Wraps logger with LOG_THRESHOLD 5 and LOG_MIN_INTERVAL 60 * 1000 = 60,000 ms; it is passed
     * to SQLDataCollectorUtil for the analytics path.
     */
    private static final IADLogger rateLimitLogger = ADLoggerFactory.getRateLimitLogger(logger, LOG_THRESHOLD, LOG_MIN_INTERVAL);

    private static final String NAME = "com.fenvetra.PreparedStatementInterceptor";
    private static final String DESCRIPTION = "exit.jdbc.PreparedStatement";
    public static final int ID = FastInterceptorClassRegistry.Id.JDBCPreparedStatementInterceptor.ordinal();
    /**
     * One shared pair, placed second in every non-empty property array built below.
     */
    public static final NameValuePair stmt_type = new NameValuePair("Statement Type", "Prepared Statement");

    private final SQLDataCollectorUtil sqlDataCollectorUtil;

    @Inject
    public PreparedStatementInterceptor(SQLDataCollectorUtil sqlDataCollectorUtil) {
        this.sqlDataCollectorUtil = sqlDataCollectorUtil;
    }

    @Override
    public void onMethodEndTracked(Object state, Object invokedObject, String className, String methodName,
                                   Object[] paramValues, Throwable thrownException, Object returnValue, int transformationId) {
        boolean clearBindVariables = false;

        ICurrentTransactionContext ctc = TransactionMonitoringService.getTransactionMonitor().getCurrentTransaction();
        ICurrentRequestContext crc = TransactionMonitoringService.getTransactionMonitor().getCurrentRequestContext();

        // The transaction context wins when both are present; either one can supply the current
        // exit call.
        IRequestDataStore exitCallTracker = (ctc != null) ? ctc : crc;
        if (exitCallTracker != null) {
            CurrentExitCall currentExitCall = exitCallTracker.getCurrentExitCall();
            // Only the invocation that opened the exit call clears bind values; other intercepted
            // calls leave them in place.
            if (currentExitCall != null && currentExitCall.isOriginatingCall(state)) {
                clearBindVariables = true;
            }
        }
        // The flag is computed before super runs and the clearing is done after, so the bind
        // values are still in the holder throughout the superclass end handling.
        super.onMethodEndTracked(state, invokedObject, className, methodName, paramValues, thrownException, returnValue, transformationId);
        if (clearBindVariables) {
            sqlCacheHolder.clearBindVariables(invokedObject);
        }
    }

    @Override
    public int getInterceptorId() {
        return ID;
    }

    @Override
    protected void addBackendCallDetailsForSnapshot(CurrentExitCall currentExitCall, Object invokedObject, String className,
                                                    String methodName, Object[] paramValues, Throwable thrownException,
                                                    Object returnValue, SnapshotExitCall exitCall) {
        // Without cached SQL for this statement, the snapshot gets no detail string, no bind
        // values and no properties.
        String rawSql = sqlCacheHolder.getSql(invokedObject, className);
        if (rawSql != null) {
            exitCall.setDetailString(rawSql);
            // Bind values reach the snapshot only under global capture; values kept solely for
            // analytics are not attached here.
            if (jdbcConfiguration.areBindVariablesCaptured()) {
                Object bindVariables[] = sqlCacheHolder.getBindVariables(invokedObject);
                if (null != bindVariables) {
                    exitCall.addBindVariables(bindVariables);
                }
            }

            NameValuePair[] props = getNameValuePairsForSnapshot(invokedObject, className, methodName, paramValues, thrownException, returnValue);
            exitCall.addProperties(props);
        }
    }

    @Override
    protected void addDataForAnalytics(Object invokedObject, String className, Object[] paramValues,
                                       ICurrentTransactionContext context, CurrentExitCall currentExitCall, boolean collectDataForAnalytics) {
        IAnalyticsCollector analyticsCollector = txMonitor.getBTContext().getAnalyticsCollector();
        // All three must hold: the collector is enabled, the monitor is willing to report this
        // transaction, and the caller's collectDataForAnalytics flag is set.
        if (analyticsCollector.isEnabled() && txMonitor.shouldReportToAnalytics(context) && collectDataForAnalytics) {
            analyticsCollector.addExitCall(currentExitCall);
            addSqlDataForAnalytics(context, currentExitCall, invokedObject, className, analyticsCollector);
        }
    }

    private void addSqlDataForAnalytics(ICurrentTransactionContext context, CurrentExitCall currentExitCall, Object invokedObject,
            String className, IAnalyticsCollector analyticsCollector) {
        sqlDataCollectorUtil.addSqlDataForAnalytics(context, currentExitCall, invokedObject, className, analyticsCollector, rateLimitLogger);
    }

    @Override
    protected NameValuePair[] getNameValuePairsForSnapshot(final Object invokedObject, final String className,
                                                           final String methodName, final Object[] paramValues, final Throwable thrownException, final Object returnValue) {
        String rawSql = sqlCacheHolder.getSql(invokedObject, className);
        if (rawSql != null) {
            String queryType = SQLNormalizer.cheapSQLTypeFind(rawSql);
            String db2SSID = getDB2SSID(invokedObject,paramValues,returnValue,sqlCacheHolder);
            // Sized 3 when a DB2 SSID was found and 2 otherwise, e.g. Query Type, Statement Type =
            // Prepared Statement, db2-ssid.
            NameValuePair[] pairs = new NameValuePair[db2SSID != null? 3 : 2];
            pairs[0] = new NameValuePair("Query Type", queryType);
            pairs[1] = stmt_type;
            if (db2SSID != null) {                
                pairs[2] = new NameValuePair("db2-ssid", db2SSID);
            }

            if (logger.isTraceEnabled()) {
                logger.trace("For " + className + "." + methodName + "reporting detail for snapshot normalized query [" 
                			 + rawSql + "] Query type [" + queryType + "]");
            }

            return pairs;
        } else {
            // Shared empty array, so callers get no properties rather than null.
            return NameValuePair.EMPTY_NAME_VALUE_PAIR_ARRAY;
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getDescription() {
        return DESCRIPTION;
    }
}
